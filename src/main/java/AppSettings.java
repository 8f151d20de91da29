/*
 * Splits server address string 409 once, at class load, and hands the parts to one shared, lazily
 * built HttpClient. getClient refreshes that client's hold flag from setting 18 on each call, and
 * the byte counters are read from HttpClient's statics.
 */
import java.util.Vector;

public final class AppSettings {
   private static String[] urls;
   private static HttpClient client;

   // Splits the comma-separated list from string 409.
   static {
      String list = StringTable.getStringById(409);
      Vector parts = new Vector();
      int comma = 0;
      int start = 0;

      // The code 44 is the comma. "a,b" yields two entries, and a string with no comma yields one
      // entry holding the whole string.
      while((comma = list.indexOf(44, comma)) >= 0) {
         parts.addElement(list.substring(start, comma));
         ++comma;
         start = comma;
      }

      parts.addElement(list.substring(start));
      urls = new String[parts.size()];
      parts.copyInto(urls);
   }

   public static int getBytesSinceStart() {
      return HttpClient.bytesSinceStart;
   }

   public static int getBytesInTotal() {
      return HttpClient.bytesInTotal;
   }

   public static HttpClient getClient() {
      if (client == null) {
         client = new HttpClient();
         client.urls = urls;
      }

      client.holdEnabled = Settings.getInstance().getBoolean(18, true);
      return client;
   }

   /**
    * Assumes getClient has already run, since client is null until then.
    */
   public static void closeClient() {
      client.closeConnection();
   }
}
