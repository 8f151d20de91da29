import java.util.Vector;

/**
 * <p>This class implements a collection of <tt>MaskSegment</tt> objects
 * and offers operations to facilitate data entry, character
 * input and deletion.</p>
 */
public final class MaskedText
{
  // Vector of segments; they can be referenced only via segment's
  // indices.
  public Vector segments = new Vector();

  /**
   * Used as the padding character for every segment, whatever ph the constructor gets.
   */
  private char placeholder = ' ';

  // Flag which indicate if the current text object can process
  // editing operations : insertChar, deleteChar, etc.
  // Default true

  public boolean active = true;



  // index of current segment

  public int segmentIndex;

  // Offset of the cursor within the current segment
  private int segmentOffset;

  // Cached current cursor position (i.e, the cursor offset counted
  // to the right from the beginning of the mask).

  public int cursorPosition;
 


  /**
   * Creates and initializes a set of mask segments; delimits and
   * interprets the segments based upon a mask string and applies
   * the initial data to it.
   * @param mask  input mask.
   * @param ph    placeholder char; not used, segments are padded
   *              with spaces.
   * @param data  initial text.
   */

  public
  MaskedText(String mask, char ph, String data)
  {
    MaskSegment segment;

    // Split mask string and convert to segments
    int i;
    // Cuts off one segment per pass. A part in delimiters runs up to and including the first
    // DELIMITER_END. A literal runs up to the next DELIMITER_BEGIN or to the end of the mask.
    while (mask.length() > 0) {
      if (mask.charAt(0) == MaskSegment.DELIMITER_BEGIN) {
        // If DELIMITER_END is missing, indexOf gives -1 and i becomes 0. The substring is then
        // empty and the MaskSegment constructor throws.
        i = mask.indexOf(MaskSegment.DELIMITER_END)+1;
      }
      else {
        i = mask.indexOf(MaskSegment.DELIMITER_BEGIN);
        if (i == -1) { // last literal
          i = mask.length();
        }
      }

      segment = new MaskSegment(mask.substring(0,i), placeholder);
      segments.addElement(segment);
      mask = mask.substring(i);
    }

    // Now put the default data in place
    applyText(data, true);
  }



  /**
   * <p>Distributes the text given over the segments of the mask and
   * checks it:</p>
   * <ul>
   * <li>if any part of the text does not fit its segment,
   * return <tt>false</tt>;</li>
   * <li>else return <tt>true</tt>.</li>
   * </ul>
   * @param text  text to apply
   * @param commit  whether to store the text in the segments; an empty
   * text then clears all segments.
   * @return  true if the input data did fit onto the mask; false otherwise.
   */
  public boolean
  applyText(String text, boolean commit) {
    // A null text is accepted as a fit and changes nothing.
    if (text == null) return true;

    MaskSegment tail;
    StringBuffer content = new StringBuffer(20);
    boolean ok = true;

    // An empty text clears the segments when committing
    if (text.length() == 0) {
      if (commit) clearText();
      return ok;
    }

    // 1. Iterate segments, distribute text between segments.
    // 2. Match constant segments.
    for (int i=0, last; i < segments.size() && text.length() !=0; i++) {
      tail = (MaskSegment)segments.elementAt(i);

      if (tail.type == MaskSegment.LITERAL) {
        // A literal is matched only when more text than the literal follows it. When it matches,
        // the text is consumed. When it doesn't, the text stays for the next segment and ok
        // becomes false.
        if ((last = tail.maxLength) < text.length()) { // strip the literal
          ok &= tail.isValid(text.substring(0, last));
          if (tail.isValid(text.substring(0, last))) {
            text = text.substring(last);
          }
        }
        continue; // either processed or text too short
      }

      // STRING segments count spaces in the text. Other types measure only the trimmed text,
      // though the text itself is not trimmed.
      last = tail.type == MaskSegment.STRING
        ? text.length() : text.trim().length();

      last = Math.min(last, tail.maxLength);

      // Break text into pieces by 1 char from the left
      for (int j=1, anchor; j <= last; j++) {
        // Keeps growing the prefix while it is still valid. Only the prefix that reaches length
        // last is committed in this branch.
        if (tail.isValidPartial(text.substring(0, j))) {
          if (j != last) continue;

          ok &= tail.isValidPartial(text.substring(0, j));
          if (commit) tail.setText(text.substring(0, j));
          text = text.substring(j); // Strip text
          break;
        }

        else if (j == last) {
          ok = false;
          break;
        }

        // Keep the longest prefix that still fit
        else if (j >= tail.minLength) {
          anchor = j - 1;
          content.setLength(0);
          content.append(text.substring(0, anchor));

          // Pad only while the content is longer than the segment allows
          while (!tail.isValid(content.toString())) {
            // The loop stops as soon as the content fits maxLength. So placeholders are never
            // actually appended, and an invalid short content ends up in ok as false.
            if (tail.maxLength >= content.length())
              break;
            content.append(placeholder);
          }
          ok &= tail.isValid(content.toString());

          if (commit) tail.setText(content.toString());
          text = text.substring(anchor); // Strip text
          break;
        }
      }
    }

    return ok;
  }


  /**
   * Calculates the sum of the maximum lengths of all segments,
   * literals included.
   * @param static_portion  not used.
   * @return  the total length of the mask.
   */
  public final int totalLength(boolean static_portion) {
    int length = 0;
    // Literals count their own length, so this is the length of the fully shown mask.
    for (int i=0; i<segments.size(); i++) {
      MaskSegment s = (MaskSegment)segments.elementAt(i);
      length += s.maxLength;
    }
    return length;
  }



  /**
   * Concatenates the contents of all variable segments, and returns
   * the resulting String.
   * @returns  unmasked text string.
   */
  public final String getUnmaskedText() {
    StringBuffer res = new StringBuffer();
    MaskSegment ms;
    for (int i = 0; i < segments.size(); i++) {
      ms = (MaskSegment)segments.elementAt(i);
      if (ms.type != MaskSegment.LITERAL)
        res.append(ms.getText());
    }
    return res.toString();
  }


  /**
   * Returns the full text in the masked entry, literals included.
   * @returns  display text string.
   */
  public final String getDisplayText() {
    StringBuffer res = new StringBuffer();
    for (int i = 0; i < segments.size(); i++)
      res.append(((MaskSegment)segments.elementAt(i)).getText());
    return res.toString();
  }


  /**
   * Calculates the coordinate of the first available cursor sensitive
   * position in the mask. Take into account the first segment
   * object -- if it is a <tt>Literal</tt> segment type
   * @param doReset  also move the cursor there.
   * @returns  first cursor position.
   */
  public final int homeCursor(boolean doReset) {
    // Assumes at least one segment. If the first segment is a literal, the cursor starts at index
    // 1, just past it.
    MaskSegment first = (MaskSegment)segments.elementAt(0);
    int position = first.type == MaskSegment.LITERAL ? first.maxLength : 0;
    int index = position == 0 ? 0 : 1;

    if (doReset) {
      segmentIndex = index;
      segmentOffset = 0;
      cursorPosition = position;
    }
    return position;
  }



  /**
   * Calculates the last cursor sensitive position in the mask and
   * moves the cursor there.
   * @param doReset  not used; the cursor is always moved.
   * @returns  last cursor position.
   */
  public final int endCursor(boolean doReset) {
    MaskSegment tail = (MaskSegment)segments.lastElement();
    // Cursor position within the last segment, added to the shown lengths of the earlier ones.
    int position = tail.type != MaskSegment.LITERAL
      ? tail.getText().length() : tail.maxLength;
    for (int i = 0; i < segments.size() - 1; i++)
      position += ((MaskSegment)segments.elementAt(i)).getText().length();

    segmentIndex = segments.size() - 1;
    segmentOffset = tail.getText().length();
    cursorPosition = position;
    return position;
  }



  /**
   * Clears the stored content of all segments and moves the cursor home.
   */

  public final void
  clearText() {
    MaskSegment segment;
    for (int i=0; i < segments.size(); i++) {
      segment = (MaskSegment)segments.elementAt(i);
      // Empties the buffers directly, without the setText check. Literals keep their text, since
      // getText returns the literal.
      segment.content.setLength(0);
    }
    homeCursor(true);
  }


  private void
  retreatSegment() {
    --segmentIndex;
    MaskSegment s = (MaskSegment)segments.elementAt(segmentIndex);
    // Place the offset at the end of the segment's text
    segmentOffset = Math.max(s.getText().length(), s.minLength);
  }


  private void advanceSegment() {
    segmentOffset = 0;
    ++segmentIndex;
  }



  /**
   * Puts a character into the masked text at the current cursor position,
   * replacing the character there; moves the cursor one character right.
   * @param ch  character to insert.
   * @return  new location of the text caret.
   */

  public final int
  insertChar(char ch) {

    if (!active) {
      return cursorPosition;
    }

    MaskSegment s;
    int insertAt;
    boolean valid;

    for (;;) {
      // Assumes segmentIndex points at an existing segment. The loop ends only through one of the
      // returns below.
      s = (MaskSegment)segments.elementAt(segmentIndex);

      // If a literal, try to skip over it.
      if (s.type == MaskSegment.LITERAL) {
        // A literal at the very end cannot be skipped. The cursor steps back into the previous
        // segment instead, which needs one to exist.
        if (segmentIndex == segments.size()-1) {
          retreatSegment();
          return cursorPosition;
        }

        advanceSegment();
        cursorPosition += s.maxLength;
        continue;
      }

      // The cursor is inside a segment at which point, if the insertion
      // point is at the end of segment, we need to wrap either to the right,
      // or end up before the previous cursor position, if no segment
      // with free slots remain.

      if (segmentOffset >= s.maxLength) { // end of segment
        if (segmentIndex >= segments.size()-1)
          return cursorPosition; // the end of the mask

        advanceSegment();
        continue;
      }

      valid = true;
      insertAt = segmentOffset;

      if (s.type != MaskSegment.LITERAL) {

        // String segments take any character, others only digits and '-'
        if (s.type == MaskSegment.STRING || ch >= '0' && ch <= '9' || ch == '-') {
          // Overwrite mode: the character under the cursor is removed first, then the new one
          // takes its place.
          if (s.content.length() > insertAt) {
            s.deleteAt(insertAt);
          }
          // Checked after the removal, so typing into a full segment still succeeds when
          // overwriting.
          valid = s.content.length()+1 <= s.maxLength;
        }
        else
          valid = false;

        if (valid)
          s.content.insert(segmentOffset, ch);
      }

      if (!valid)
        return cursorPosition;

      ++cursorPosition;
      ++segmentOffset;
 
      return cursorPosition;
    }

  }



  /**
   * Deletes a character to the left of the current cursor position; moves
   * the current caret position to the left.
   * @return  new caret position.
   */

  public final int
  deleteChar() {

    if (!active) {
      return cursorPosition;
    }

    MaskSegment s;
    for (;;) {

      s = (MaskSegment)segments.elementAt(segmentIndex);

      // If at literal, move right if we can, otherwise - left

      if (s.type == MaskSegment.LITERAL) {
        // A literal at index 0 can't be stepped back over, so the cursor moves to the segment
        // after it.
        if (segmentIndex == 0) {
          advanceSegment();
          return cursorPosition;
        }

        cursorPosition -= s.maxLength;
        retreatSegment();
        continue;
      }

      // If at non-leftmost position inside a segment, remove the last
      // entered character
      if (segmentOffset > 0) {
        // Removes the character before the cursor. A failed delete, such as an index beyond the
        // content, leaves everything unchanged.
        if (!s.deleteAt(segmentOffset-1))
          return cursorPosition;

        --cursorPosition;
        --segmentOffset;
      }

      // If at a leftmost position within a segment, try retreating
      // to the right end of an earlier segment
      else {
        // Calculate the leftmost position
        if (cursorPosition == homeCursor(false)) 
          return cursorPosition;

        if (segmentIndex > 0) {
          retreatSegment();
          continue;
        }
      }

      return cursorPosition;
    }

  }

}
