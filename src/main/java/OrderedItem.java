/**
 * Exposes the order number that CategoryNode and CommPeriod read from XML.
 */
public interface OrderedItem {
  public int getOrder();
}
