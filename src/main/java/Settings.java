/*
 * Keeps one shared table of settings keyed by int, which RmsStorage.loadObject fills when the
 * table is first requested. Typed getters cast the stored object and fall back to the caller's
 * default on a missing key or another type. Setters change only the in-memory table until save
 * writes the whole table back. reset empties and saves the store, then drops the instance so that
 * the next getInstance reloads it.
 */
import java.util.Hashtable;

public final class Settings {
   private static Settings instance;
   private String storeName;
   private Hashtable values = new Hashtable();

   public static Settings getInstance() {
      if(instance == null) {
         instance = new Settings("FCORE");
      }

      return instance;
   }

   private Settings(String storeName) {
      this.storeName = storeName;

      // If the load throws, the table from the field initializer stays; a null result is replaced
      // below, so values is never null.
      try {
         this.values = (Hashtable)RmsStorage.loadObject(this.storeName);
      } catch (Exception e) {
         ;
      }

      if(this.values == null) {
         this.values = new Hashtable();
      }

   }

   public final void reset() {
      this.values.clear();
      save();
      // The next getInstance builds a fresh instance that reads back the empty table just saved.
      instance = null;
   }

   public static void save() {
      Settings settings = getInstance();
      RmsStorage.saveObject(settings.storeName, settings.values);
   }

   private Object lookup(int key) {
      return this.values.get(new Integer(key));
   }

   public final String getString(int key) {
      Object value;
      return (value = this.lookup(key)) == null?StringTable.EMPTY:value.toString();
   }

   // Missing or non-long values read as the default.
   public final long getLong(int key, long defaultValue) {
      try {
         return ((Long)this.lookup(key)).longValue();
      } catch (Exception e) {
         return defaultValue;
      }
   }

   public final int getInt(int key, int defaultValue) {
      try {
         // A value stored with setLong is a Long, so it reads as the default here.
         return ((Integer)this.lookup(key)).intValue();
      } catch (Exception e) {
         return defaultValue;
      }
   }

   public final boolean getBoolean(int key, boolean defaultValue) {
      try {
         return ((Boolean)this.lookup(key)).booleanValue();
      } catch (Exception e) {
         return defaultValue;
      }
   }

   // Reads a setting stored as text as a number; the default if it is absent or not numeric.
   public final int getStoredInt(int key, int defaultValue) {
      try {
         // getString uses toString, so an Integer 5 stored with setInt reads here as "5" and then
         // as 5.
         return Integer.parseInt(this.getString(key));
      } catch (Exception e) {
         return defaultValue;
      }
   }

   public final void setBoolean(int key, boolean value) {
      this.values.put(new Integer(key), value?Serializer.TRUE:Serializer.FALSE);
   }

   public final void setLong(int key, long value) {
      this.values.put(new Integer(key), new Long(value));
   }

   public final void setInt(int key, int value) {
      this.values.put(new Integer(key), new Integer(value));
   }

   public final void setObject(int key, Object value) {
      this.values.put(new Integer(key), value);
   }

   public final void remove(int key) {
      this.values.remove(new Integer(key));
   }
}
