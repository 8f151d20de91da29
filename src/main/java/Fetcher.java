import java.util.Hashtable;

public interface Fetcher {
   /**
    * Sets the listener that the replies and errors of the requests are reported to.
    */
   void setListener(FetchListener listener);

   /**
    * Sends a request body with its headers.
    */
   void send(byte[] data, Hashtable headers);
}
