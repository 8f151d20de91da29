/*
 * Converts between millisecond times and text and keeps time zone offsets as counts of half hours.
 * localTimeMillis moves the system clock by the default zone's raw offset. formatPattern, isToday
 * and startOfDay read millis as UTC, so a moved value shows local wall-clock fields.
 * formatDateTime, formatDate and formatTime take their patterns from StringTable ids.
 * formatTimestamp and parseTimestamp use a fixed "YYYY-MM-DDThh:mm:ss" layout, and formatTimestamp
 * appends the settable default offset.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TimeUtil {
   // Time zone offset in half hours.
   private static int defaultOffset = 8;

   public static void setDefaultOffset(int offset) {
      defaultOffset = offset;
   }

   // Parses offsets such as "GMT+5:30" into half hours, rounding minutes to the nearest half hour.
   public static int parseOffset(String offset) {
      // null, an empty string, "Z" and a bare "GMT" all give 0.
      if(offset == null) {
         return 0;
      } else {
         if(offset.startsWith("GMT")) {
            offset = offset.substring(3);
         }

         if(offset.length() != 0 && !offset.equals("Z")) {
            byte sign = 1;
            char first;
            if((first = offset.charAt(0)) == 45) {
               sign = -1;
            }

            // The sign comes only from '-'; any other non-digit first character, such as '+', is
            // dropped, and a leading digit means positive.
            if(first < 48 || first > 57) {
               offset = offset.substring(1);
            }

            if(offset.length() != 0 && !offset.equals("Z")) {
               int separator;
               if((separator = offset.indexOf(58)) == -1) {
                  separator = offset.indexOf(46);
               }

               // An offset without ':' or '.', such as "GMT+5", throws IllegalArgumentException;
               // non-numeric parts throw NumberFormatException.
               if(separator == -1) {
                  throw new IllegalArgumentException();
               } else {
                  int hours = Integer.parseInt(offset.substring(0, separator));
                  offset = offset.substring(separator + 1);
                  int minutes;
                  // Example: "GMT+5:30" gives hours 5 and minutes 30, so 10 + 1 = 11. "GMT-3:50"
                  // rounds up to hours 4 and minutes 0, giving -8.
                  if((minutes = Integer.parseInt(offset)) < 15) {
                     minutes = 0;
                  } else if(minutes < 45) {
                     minutes = 30;
                  } else {
                     minutes = 0;
                     ++hours;
                  }

                  int halfHours = (hours << 1) + minutes / 30;
                  return sign > 0?halfHours:-halfHours;
               }
            } else {
               return 0;
            }
         } else {
            return 0;
         }
      }
   }

   public static long localTimeMillis() {
      Calendar calendar;
      // Adds only the raw offset, which leaves out daylight saving, so the result is epoch time
      // moved to standard local time.
      return (calendar = Calendar.getInstance(TimeZone.getDefault())).getTime().getTime() + calendar.getTimeZone().getRawOffset();
   }

   public static long currentTimeMillis() {
      return localTimeMillis();
   }

   /**
    * Shorter values get leading zeros, for example ("7", 2) gives "07"; longer ones come back
    * unchanged.
    */
   private static String padLeft(String value, int length) {
      if(value.length() == length) {
         return value;
      } else {
         StringBuffer buffer;
         for(buffer = new StringBuffer(length); buffer.length() < length - value.length(); buffer.append('0')) {
            ;
         }

         buffer.append(value);
         return buffer.toString();
      }
   }

   public static String formatDefaultOffset() {
      return formatOffset(defaultOffset);
   }

   public static String formatOffset(int halfHours) {
      int abs = halfHours;
      if(halfHours < 0) {
         abs = -halfHours;
      }

      StringBuffer buffer;
      (buffer = new StringBuffer()).append(halfHours < 0?'-':'+');
      // Example: -11 gives abs 11, written as "-", "0", 5, ":" and "30", that is "-05:30"; only
      // whole and half hours can be written.
      if(abs < 20) {
         buffer.append('0');
      }

      buffer.append(abs / 2).append(':');
      buffer.append(abs % 2 == 0?'0':'3').append('0');
      return buffer.toString();
   }

   public static String formatTimestamp(long time) {
      // The fields come from the default zone's raw offset, while the suffix comes from
      // defaultOffset; the two are set independently.
      Calendar calendar;
      (calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))).setTime(new Date(time + TimeZone.getDefault().getRawOffset()));
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(padLeft(String.valueOf(calendar.get(Calendar.YEAR)), 4)).append('-').append(padLeft(String.valueOf(calendar.get(Calendar.MONTH) + 1), 2)).append('-').append(padLeft(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), 2)).append('T').append(padLeft(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)), 2)).append(':').append(padLeft(String.valueOf(calendar.get(Calendar.MINUTE)), 2)).append(':').append(padLeft(String.valueOf(calendar.get(Calendar.SECOND)), 2)).append(formatOffset(defaultOffset));
      return buffer.toString();
   }

   public static String formatDateTime(long time) {
      return formatPattern(time, StringTable.getStringById(2001));
   }

   public static String formatTime(long time) {
      return formatPattern(time, StringTable.getStringById(2004));
   }

   public static String formatDate(long time) {
      return formatPattern(time, StringTable.getStringById(2003));
   }

   /**
    * Reads digits at fixed index ranges 0-3, 5-6, 8-9, 11-12, 14-15 and 17-18 as UTC, ignoring the
    * separators and anything after them; short or non-numeric text gives 0.
    */
   public static long parseTimestamp(String text) {
      try {
         Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
         int year = Integer.parseInt(text.substring(0, 4));
         int month = Integer.parseInt(text.substring(5, 7));
         int day = Integer.parseInt(text.substring(8, 10));
         int hour = Integer.parseInt(text.substring(11, 13));
         int minute = Integer.parseInt(text.substring(14, 16));
         int second = Integer.parseInt(text.substring(17, 19));
         calendar.set(Calendar.YEAR, year);
         // Calendar months start at 0, hence the -1 here and the +1 when formatting.
         calendar.set(Calendar.MONTH, month - 1);
         calendar.set(Calendar.DAY_OF_MONTH, day);
         calendar.set(Calendar.HOUR_OF_DAY, hour);
         calendar.set(Calendar.MINUTE, minute);
         calendar.set(Calendar.SECOND, second);
         return calendar.getTime().getTime();
      } catch (Exception e) {
         return 0L;
      }
   }

   // Reads up to three numbers (hours, minutes, seconds) separated by any non-digit.
   public static long parseHms(String text, boolean flag) {
      if(text == null) {
         return 0L;
      } else {
         // The slots hold hours, minutes and seconds. A number of 60 or more is skipped without
         // using a slot, so "99:5" gives 5 hours.
         int[] parts = new int[]{0, 0, 0};
         int count = 0;
         StringBuffer digits = new StringBuffer();

         int value;
         for(int i = 0; i < text.length(); ++i) {
            char ch;
            if((ch = text.charAt(i)) <= 57 && ch >= 48) {
               digits.append(ch);
            } else {
               // A leading non-digit, two in a row, or a trailing one gives parseInt an empty
               // string, which throws NumberFormatException to the caller.
               if((value = Integer.parseInt(digits.toString())) >= 0 && value < 60) {
                  parts[count] = value;
                  if(++count >= 3) {
                     break;
                  }
               }

               digits.setLength(0);
            }
         }

         if(count < 3 && (value = Integer.parseInt(digits.toString())) >= 0 && value < 60) {
            parts[count] = value;
         }

         // Example: "1:30:15" gives 3600000 + 1800000 + 15000 = 5415000.
         return parts[0] * 3600000 + parts[1] * 60000 + parts[2] * 1000;
      }
   }

   public static boolean isToday(long time) {
      // Compares whole-day numbers (86400000 ms a day) of the moved current time and of time as
      // given.
      return localTimeMillis() / 86400000L == time / 86400000L;
   }

   public static long startOfDay(long time) {
      // Cuts time down to a multiple of a day, which is midnight UTC of that day for the value
      // given.
      return time / 86400000L * 86400000L;
   }

   // Pattern letters: D day, M month, Y year, y two-digit year, h hour, m minute, s second.
   public static String formatPattern(long time, String pattern) {
      // Fields are read in UTC from time as given, and characters other than the pattern letters
      // are copied, so "D.M.Y" gives day, month and four-digit year joined by dots.
      Calendar calendar;
      (calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))).setTime(new Date(time));
      StringBuffer buffer = new StringBuffer(64);

      for(int i = 0; i < pattern.length(); ++i) {
         char ch = pattern.charAt(i);
         switch(ch) {
         case 68:
            buffer.append(padLeft(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), 2));
            break;
         case 77:
            buffer.append(padLeft(String.valueOf(calendar.get(Calendar.MONTH) + 1), 2));
            break;
         case 89:
            buffer.append(padLeft(String.valueOf(calendar.get(Calendar.YEAR)), 4));
            break;
         case 104:
            buffer.append(padLeft(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)), 2));
            break;
         case 109:
            buffer.append(padLeft(String.valueOf(calendar.get(Calendar.MINUTE)), 2));
            break;
         case 115:
            buffer.append(padLeft(String.valueOf(calendar.get(Calendar.SECOND)), 2));
            break;
         case 121:
            // Drops the first two characters of the year text, so a four-digit year keeps its last
            // two digits.
            buffer.append(padLeft(String.valueOf(calendar.get(Calendar.YEAR)).substring(2), 2));
            break;
         default:
            buffer.append(ch);
         }
      }

      return buffer.toString();
   }
}
