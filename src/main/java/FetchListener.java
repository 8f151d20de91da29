/*
 * Receives a reply stream to parse, or an error code with its exception.
 */
import java.io.InputStream;

public interface FetchListener {
   boolean parseStream(InputStream in);

   void onError(int code, Exception e);
}
