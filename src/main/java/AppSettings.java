import java.util.Vector;

public final class AppSettings {
   private static String[] names;
   private static HttpClient config;

   // Splits the comma-separated list from string 409.
   static {
      // Example: "a,b" gives {"a", "b"}. An empty string gives one empty entry, and a trailing
      // comma adds an empty last entry.
      String list = StringTable.getStringById(409);
      Vector parts = new Vector();
      int comma = 0;
      int start = 0;

      // 44 is the comma character.
      while((comma = list.indexOf(44, comma)) >= 0) {
         parts.addElement(list.substring(start, comma));
         ++comma;
         start = comma;
      }

      parts.addElement(list.substring(start));
      names = new String[parts.size()];
      parts.copyInto(names);
   }

   public static int getDefaultLimit() {
      return HttpClient.totalBytes;
   }

   public static int getUsedLimit() {
      return HttpClient.sessionBytes;
   }

   /**
    * Created once. holdEnabled is refreshed from setting 18 on every call.
    */
   public static HttpClient getConfig() {
      if (config == null) {
         config = new HttpClient();
         config.urls = names;
      }

      boolean holdEnabled = Settings.getInstance().getBoolean(18, true);
      config.holdEnabled = holdEnabled;
      return config;
   }

   /**
    * Assumes getConfig has already run, since config is null until then.
    */
   public static void resetConfig() {
      config.closeConnection();
   }
}
