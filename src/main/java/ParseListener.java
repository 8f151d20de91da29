/**
 * XmlParser calls onEvent at the start of every nextEvent call.
 */
public interface ParseListener {
   void onEvent();
}
