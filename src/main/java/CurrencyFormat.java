/**
 * Utility class for formatting, parsing and rounding money values.
 *
 * The class stores just one parameter: the place of the (implicit)
 * decimal point; that is, the number of fraction digits in the money value.
 * Attempts to format or parse values that contain more fraction digits will
 * lead to erroneous (truncated or erreoneously increased) values.
 *
 * The default number of fraction digits is 2, corresponding to the principial
 * currency unit of 1 / 100.
 */

public
final class CurrencyFormat
{

  /**
   *  The number of fraction digits in this currency. All money values
   *  are assumed to be 10^decimalPlaces times the principial currency
   *  unit.
   */

  public static int decimalPlaces = 2;


  /**
   * Calculates the scale for the currency; that is, 10^decimalPlaces.
   */

  public static
  long scale() {
    // Multiplies ten by itself decimalPlaces times, so 2 gives 100 and 0 gives 1. A negative
    // decimalPlaces leaves the loop unrun and also gives 1.
    long scale = 1;
    for (int i = decimalPlaces; i-->0; )
      scale = scale*10;
    return scale;
  }


  /**
   * Gets the width needed for the decimal point and the fraction digits.
   * @return  decimalPlaces + 1, or 0 if there are no fraction digits.
   */

  public static
  int getFractionWidth() {
    // One column for the decimal point plus one per fraction digit: 2 places give a width of 3, as
    // in ".50".
    return decimalPlaces > 0 ? decimalPlaces + 1 : 0;
  }


  // Inserts a space before every third digit of the integer part,
  // counted leftwards from the decimal point (or from the end of the
  // string if there is none).

  private static
  String groupDigits(String tmp) {
    StringBuffer sb = new StringBuffer(tmp);
    // The last '.' marks the end of the integer part. Without one, grouping counts back from the
    // end of the string.
    int point = tmp.lastIndexOf('.');
    if (point == -1)
      point = tmp.length();
    // The loop stops before index 0, so no space is ever put in front of the first character.
    // Inserting at i only shifts the characters at i and to its right, so the lower indices still
    // to be visited keep their place. For "1234567.89" this gives "1 234 567.89".
    for (int i = point-1; i > 0; i--)
      if ((point-i)%3 == 0)
        sb.insert(i, ' ');

    // If the negative sign has ended up separated from the number,
    // delete the inserted space next to the sign.

    tmp = sb.toString();
    // For "-123.45" a space falls between the sign and the digits, giving "- 123.45". Only the
    // space right after a leading sign is removed.
    if (sb.charAt(0) == '-' && tmp.indexOf(' ') == 1)
      sb.delete(1, 2);

    return sb.toString();
  }


  /**
   * Formats money value as a string.
   * Scales value exactly, but without fraction digits if the value does
   * not contain any. Inserts spaces in place of any group separators.
   * @param value  amount to format, with an implicit decimal
   *               point rightmost <i>decimalPlaces</i> digits from the end.
   * @return  formatted value.
   */

  public static
  String formatAmount(long value) {
    // Whole amounts drop the fraction part, so 150000 with 2 places gives "1 500". Any other
    // amount keeps every fraction digit, so 150050 gives "1 500.50".
    return value % scale() == 0 ? groupDigits(String.valueOf(value/scale()))
      : formatGrouped(value);
  }


  /**
   * Formats money value as a decimal in a <tt>String.</tt>
   * Scales the value exactly, followed by a decimal point and
   * digits <i>decimalPlaces</i> from the end of the decimal string.
   * @param value  amount to format, with an implicit decimal
   *               point rightmost <i>decimalPlaces</i> digits from the end.
   * @return  formatted value.
   */

  public static
  String formatDecimal(long value) {
    return toFixedString(value, decimalPlaces);
  }


  /**
   * Formats money value as a grouped fixed-point decimal
   * <tt>String.</tt>
   * Scales the value exactly, followed by a decimal point and digits
   * <i>decimalPlaces</i> from the end of the decimal string, and a
   * group separator between every third digit.
   * @param value  amount to format, with an implicit decimal point
   *               rightmost <i>decimalPlaces</i> digits from the end.
   * @return  formatted value.
   */

  public static
  String formatGrouped(long value) {
    return groupDigits(formatDecimal(value));
  }


  // Formats the value with an explicit decimal point the specified number
  // of digits from the right end of the string.

  private static
  String toFixedString(long value, int fractionDigits) {
    StringBuffer sb = new StringBuffer();
    // The sign is set aside here and put back at the end, so zero padding goes between the sign
    // and the digits.
    sb.append(value < 0 ? -value : value);
    // Pads with zeros until there is at least one integer digit. With 2 places, 5 becomes "005"
    // and then "0.05".
    while (sb.length() <= fractionDigits)
      sb.insert(0, '0');
    if (fractionDigits > 0)
      sb.insert(sb.length()-fractionDigits, '.');
    if (value < 0)
      sb.insert(0, '-');
    return sb.toString();
  }


  /**
   * Parses a money value from a string.
   * Interprets a string as a money value, and returns it as a scaled
   * integer. Any fraction part in the string is scaled to
   * <i>decimalPlaces</i> provided the result fits in a long;
   * otherwise, zero is returned.
   * Comma can be used in place of decimal point, and spaces are allowed
   * as group separators.
   * @param  value  string to parse.
   * @return  resulting parsed value if the string could be parsed as a
   *          decimal number; otherwise zero.
   */

  public static
  long parseAmount(String value) {
    return parseScaled(value, decimalPlaces);
  }


  /**
   * Parses a scaled money value from a string.
   * Interprets a string as a money value, and returns it as a scaled
   * integer. Any fraction part in the string is scaled to
   * <i>places</i> provided the result fits in a long;
   * otherwise, zero is returned.
   * Comma can be used in place of decimal point, and spaces are allowed
   * as group separators.
   * @param  value   string to parse.
   * @param  places  number of decimal places, scale factor.
   * @return  resulting parsed value if the string could be parsed as a
   *          decimal number; otherwise zero.
   */

  public static
  long parseScaled(String value, int places)
  {
    long result = 0;
    try {
      // Remove any spaces that separate digits
      StringBuffer sb = new StringBuffer(value);
      // Every character is checked, from the last one down.
      for (int i = sb.length(); i-->0; )
        if (sb.charAt(i) == ' ')
          sb.deleteCharAt(i);
      value = sb.toString();

      // Find the decimal point (conservatively, also at a ',').
      int point = value.indexOf('.');
      // A ',' is taken as the decimal point only when the string has no '.'.
      if (point == -1)
        point = value.indexOf(',');

      if (point != -1) {
        // Removing the point leaves the fraction digits at index point onwards, so point + places
        // is the end of the scaled number. With 2 places, "12.3456" gives "1234" and "12.3" gives
        // "1230".
        sb.deleteCharAt(point);

        // Truncate value at the requested length
        int fractionEnd = point + places;
        // Extra fraction digits are cut off, not rounded.
        if (sb.length() > fractionEnd)
          sb.setLength(fractionEnd);
        else
          // Fill in missing fraction digits with zeroes
          while (sb.length() < fractionEnd)
            sb.append('0');

      } else
        // Fill in missing places with 0's
        while (places-- > 0)
          sb.append('0');

      // Parse the totally normalized string as a long
      result = Long.parseLong(sb.toString());

    } catch (Exception e) {
    }
    // Stays 0 if anything fails: a null string, a sign or letters that Long.parseLong rejects, or
    // a value too large for a long. This can't be told apart from a real zero.
    return result;
  }

}
