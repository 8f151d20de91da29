/**
 * <p>This class represents a single segment of <tt>MaskedText</tt>: either
 * a literal text or a variable field with a type and a minimum and
 * maximum length.</p>
 */
public final class MaskSegment
{

  /**
   * Characters which begin and end the segment mask within a MaskedText object.
   */
  public static final char DELIMITER_BEGIN='<',
                           DELIMITER_END  ='>';

  /**
   * Type codes are matched with == throughout, so changing a value changes behaviour.
   */
  public static final byte LITERAL   = 0,
                           NUMBER    = 1,
                           STRING    = 3;

  StringBuffer content = new StringBuffer();
  public byte type;
  /**
   * Content shorter than this is padded with fillChar by getText.
   */
  int minLength;             // minumum length. Ex.: "<d{3,12}>"
  int maxLength;             // maximum length. Ex.: "<d{3,12}>"

  private String literal;
  private char fillChar;


  // public debug
  public
  String toString() {
    StringBuffer s = new StringBuffer(100);
    s.append('[').append(literal).append(", ").
      append(type).append(", ").append(minLength).append(", ").
        append(maxLength).append(", ").append(content.toString());
    s.append(']');
    return s.toString();
  }



  /**
   * Evaluates the data and returns <tt>true</tt> if
   * it is complete for this segment.
   * Number segments must contain only digits, checked via
   * <i>Long.parseLong()</i> call.
   * @param  data  the string to validate.
   * @return  true if the data is "full;" false otherwise.
   */
  public final boolean
  isValid(String data)
  {
    // Number segments must parse as a long
    switch (type) {
      case LITERAL:
        return literal.equals(data);
      case NUMBER:
        try {
          // A lone sign or an empty text counts as a number
          if (data.length() == 1 && "-".equals(data)) data += "0";
          if (data.length() == 0) data = "0";
          Long.parseLong(data);
        } catch (Exception e) {
          return false;
        }
        break;
    }
    // Complete means within both minLength and maxLength.
    return (data.length() >= minLength && data.length() <= maxLength);
  }


  /**
   * Evaluates the data and returns <tt>true</tt> if
   * it is currently acceptable for this segment.
   * Number segments must contain only digits, checked via
   * <i>Long.parseLong()</i> call.
   * @param  data  the string to validate.
   * @return  true if the data is "valid;" false otherwise.
   */
  public final boolean
  isValidPartial(String data)
  {
    switch (type) {
      case LITERAL:
        return literal.equals(data);
      case NUMBER:
        try {
          // A lone sign or an empty text counts as a number
          if (data.length() == 1 && "-".equals(data)) data += "0";
          if (data.length() == 0) data = "0";
          Long.parseLong(data);
        } catch (Exception e) {
          return false;
        }
        break;
    }
    // Partial input may be shorter than minLength, but only when minLength and maxLength differ. A
    // fixed-length field accepts only full-length data.
    return data.length() <= maxLength && (maxLength != minLength || data.length() >= minLength);
  }


  /**
   * Called by MaskedText to retrieve the contents of *-type fields
   * and render the text in the mask. Appends fillChar as necessary.
   * @return  the current text in mask if the entry is literal, or
   * its buffered content for *-type segments with fillChar appended
   * up to the minimum length.
   */
  public final String
  getText() {
    if (type == LITERAL) return literal;

    // Pads the buffer itself, so padding becomes part of the content. Later edits and lengths
    // include it.
    while (content.length() < minLength)
      content.append(fillChar);
    return content.toString();
  }


  /**
   * Replaces the content with the data if it passes
   * <tt>isValidPartial()</tt>.
   * @param  data  the string to save.
   * @return  true if the data is valid and has been set; false if not.
   */

  public final boolean
  setText(String data) {
    if (isValidPartial(data)) {
      content.setLength(0);
      content.append(data);
      return true;
    }
    return false;
  }



  /**
   * Deletes an element from the contents of a segment and
   * shifts the rest to the left. Returns an indicator of success
   * (false when underlying StringBuffer rejects the operation).
   * @param  index  the position of element to remove.
   * @return  true if the operation succeeded, false otherwise.
   */
  public final boolean
  deleteAt(int index) {
    try {
      // deleteCharAt throws on a bad index, and that is turned into false here.
      content.deleteCharAt(index);
      return true;
    } catch (Exception e) {
      return false;
    }
  }


  /**
   * <p>Creates and intializes the segment using the mask string: either a
   * literal text, or a field of the form <tt>&lt;type{min,max}&gt;</tt> or
   * <tt>&lt;type{length}&gt;</tt>, where the type part contains '.' or '['
   * for a string or 'd' for a number.</p>
   * @param  mask  segment mask.
   * @param placeholder  fill character for the content.
   */
  public
  MaskSegment(String mask, char placeholder)
  {
    this.fillChar = placeholder;
    if (mask.charAt(0) == DELIMITER_BEGIN) {
      literal = mask;

      // The type letter is looked for only between the opening delimiter and the '{'. '.' is
      // checked first, then 'd', then '['.
      int idx = mask.indexOf('{', 1);
      if (mask.substring(1, idx).indexOf('.') >= 0) {
        type = STRING;
      } else if(mask.substring(1, idx).indexOf('d') >= 0) {
        type = NUMBER;
      } else if(mask.substring(1, idx).indexOf('[') >= 0) {
        type = STRING;
      } else throw new RuntimeException("illegal submask (unknown type): " + mask);

      int i = mask.indexOf('{');
      if (i == -1) 
        throw new RuntimeException("illegal submask (unknown size): " + mask);
      i++; // Move past the brace

      // Without a comma, a single number gives a fixed length, so minLength equals maxLength.
      int comma = mask.indexOf(',', i);
      int closing = mask.indexOf('}', i);
      if (comma != -1) {
        // 2nd number
        minLength = Integer.parseInt(mask.substring(i, comma));
        maxLength = Integer.parseInt(mask.substring(comma+1, closing));

      } else {
        minLength = Integer.parseInt(mask.substring(i, closing));
        maxLength = minLength;
      }

    } else {
      literal = mask;
      type = LITERAL;
      minLength = mask.length();
      maxLength = minLength;
    }
  }


}
