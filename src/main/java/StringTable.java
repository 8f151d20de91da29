/*
 * Holds two static tables filled from UTF-8 resource files: one maps int ids to display strings,
 * the other maps language codes to names. loadResource parses a "[key]text" format with line
 * comments into whichever table it is given. loadStrings puts five built-in entries first, so a
 * resource entry with the same id replaces one of them. Lookups by id return a placeholder or the
 * caller's default when an entry is missing or not numeric.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public final class StringTable {
   private static Hashtable strings = new Hashtable();
   public static Hashtable languages = new Hashtable();
   public static final String EMPTY = new String(new char[0]);

   public static boolean hasLanguages() {
      return languages.size() > 0;
   }

   public static void clearAll() {
      strings.clear();
      languages.clear();
   }

   // Entries are written as "[key]" followed by their text; "// " starts a comment up to the end of the line,
   // brackets and slashes in it included.
   private static void loadResource(boolean numericKeys, Hashtable table, String path) throws IOException {
      InputStream stream;
      // The String class is only used to reach getResourceAsStream; a missing resource returns
      // quietly and leaves the table as it was.
      if((stream = path.getClass().getResourceAsStream(path)) == null) {
         return;
      }

      try {
         boolean inComment = false;
         InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
         StringBuffer buffer = new StringBuffer(64);
         String key = EMPTY;

         int ch;
         while((ch = reader.read()) != -1) {
            if(ch == 91 && !inComment) {
               // A '[' stores the text gathered since the previous key, then starts a new entry;
               // text before the first key is dropped.
               if(!EMPTY.equals(key)) {
                  if(numericKeys) {
                     // A key that is not a decimal number throws NumberFormatException here and
                     // ends the load; the finally block still closes the stream, and entries
                     // stored so far remain.
                     table.put(new Integer(Integer.parseInt(key)), buffer.toString().trim());
                  } else {
                     table.put(key, buffer.toString().trim());
                  }

                  key = EMPTY;
               }
               buffer.setLength(0);
            } else if(ch == 93 && !inComment) {
               // The key is the raw text between the brackets with no trimming, so "[ 5]" fails
               // parseInt.
               key = buffer.toString();
               buffer.setLength(0);
            } else if(ch == 47 && !inComment) {
               // The character after a '/' is always consumed. "//" plus a space starts a comment,
               // "//" plus anything else stays as text, and a single '/' is kept together with the
               // next character, even a '[' or a line feed.
               int next;
               if((next = reader.read()) == 47) {
                  next = reader.read();
                  if(next == 32) {
                     inComment = true;
                  } else {
                     buffer.append('/').append('/').append((char)next);
                  }
               } else {
                  buffer.append('/');
                  buffer.append((char)next);
               }
            } else if(ch == 10) {
               // Line feeds never reach an entry's text except the one that ends a comment, so two
               // lines of one entry are joined with no space; carriage returns are kept.
               if(inComment) {
                  buffer.append((char)ch);
               }

               inComment = false;
            } else if(ch != '\ufeff' && !inComment) {
               buffer.append((char)ch);
            }
         }

         // The last entry has no '[' after it, so it is stored once the stream ends.
         if(key.length() > 0) {
            if(numericKeys) {
               table.put(new Integer(Integer.parseInt(key)), buffer.toString().trim());
            } else {
               table.put(key, buffer.toString().trim());
            }

            buffer.setLength(0);
            key = EMPTY;
         }

      } finally {
         stream.close();
      }
   }

   public static void loadLanguages() {
      try {
         // Put before loading, so a "[def]" entry replaces it; errors are swallowed, and whatever
         // was loaded before them stays.
         languages.put("def", "default");
         loadResource(false, languages, "/lang");
      } catch (Exception e) {
         ;
      }
   }

   public static void loadStrings(String path) throws IOException {
      strings.put(new Integer(10001), "<C");
      strings.put(new Integer(2001), "D.M.Y h:m");
      strings.put(new Integer(2002), "Y.M.D h:m:s");
      strings.put(new Integer(2003), "D.M.Y");
      strings.put(new Integer(2004), "h:m:s");
      loadResource(true, strings, path);
   }

   public static String getStringById(int id) {
      String value;
      // A missing id yields its number in brackets, for example 42 gives "[42]".
      return (value = (String)strings.get(new Integer(id))) == null?(new StringBuffer("[")).append(id).append("]").toString():value;
   }

   // Always splits on '|', whatever separator is passed.
   public static String[] splitPipes(String text, char separator) {
      Vector parts = new Vector();
      int index = 0;
      int start = 0;

      // Example: "a|b|" gives "a", "b" and "". The text is trimmed first, and text with no '|'
      // gives a single element.
      for(text = text.trim(); (index = text.indexOf('|', index)) >= 0; start = index) {
         parts.addElement(text.substring(start, index));
         start = ++index;
      }

      parts.addElement(text.substring(start));
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }

   // Parses decimal, falling back to hexadecimal.
   private static int parseIntOr(String value, int defaultValue) {
      try {
         return Integer.parseInt(value);
      } catch (Exception e) {
         try {
            // Decimal is tried first, so "10" is 10 and "ff" gives 255. A missing entry (null)
            // fails both and gives the default.
            return Integer.parseInt(value, 16);
         } catch (Exception hexError) {
            return defaultValue;
         }
      }
   }

   public static int getIntById(int id, int defaultValue) {
      return parseIntOr((String)strings.get(new Integer(id)), defaultValue);
   }

   public static boolean getBooleanById(int id, boolean defaultValue) {
      // Any nonzero number reads as true, for example "2" or "ff"; an unparsable entry falls back
      // to the default through 1 or 0.
      return getIntById(id, defaultValue?1:0) != 0;
   }
}
