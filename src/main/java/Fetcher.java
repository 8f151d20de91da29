import java.util.Hashtable;

public interface Fetcher {
   /**
    * Requests data and reports the result to the listener.
    */
   void fetch(FetchListener listener);

   /**
    * Receives the response body with its properties.
    */
   void handleResponse(byte[] data, Hashtable properties);
}
