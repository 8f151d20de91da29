import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Rules of the text formats: amounts, times, masks, the XML reader and the string table. */
@RunWith(MidletRunner.class)
public class FormatsTest {

  static XmlParser xml(String s) throws Exception {
    return new XmlParser(new ByteArrayInputStream(s.getBytes("UTF-8")));
  }

  @Test
  public void amountsAreFormattedGroupedAndParsedInMinorUnits() {
    // With 2 decimal places every amount is in minor units. 150000 is 1 500 and shows no fraction;
    // 150050 shows 1 500.50.
    assertEquals(2, CurrencyFormat.decimalPlaces); // string 410
    assertEquals("1 500", CurrencyFormat.formatAmount(150000));
    assertEquals("1 500.50", CurrencyFormat.formatAmount(150050));
    // Thousands are grouped with a space, and the sign stays in front of the digits.
    assertEquals("1 234 567.89", CurrencyFormat.formatGrouped(123456789));
    assertEquals("-1 234.56", CurrencyFormat.formatGrouped(-123456));
    // A fraction below one unit keeps its leading zero: 5 becomes 0.05, and -5 becomes -0.05.
    assertEquals("0.05", CurrencyFormat.formatDecimal(5));
    assertEquals("-0.05", CurrencyFormat.formatDecimal(-5));
    // A comma is read as the decimal point and spaces are skipped: 1 234.50 is 123450.
    assertEquals(123450, CurrencyFormat.parseAmount("1 234,5"));
    // Fraction digits beyond the second are cut off, not rounded: 12.3456 becomes 1234.
    assertEquals(1234, CurrencyFormat.parseAmount("12.3456"));
    assertEquals(-750, CurrencyFormat.parseAmount("-7.5"));
    // A stray letter makes the whole amount 0.
    assertEquals(0, CurrencyFormat.parseAmount("12a"));
    // decimalPlaces is static and shared with every other test, so finally restores it to 2. With
    // 0 places, 12.9 is cut to 12.
    CurrencyFormat.decimalPlaces = 0;
    try {
      assertEquals("1 234", CurrencyFormat.formatGrouped(1234));
      assertEquals(12, CurrencyFormat.parseAmount("12.9"));
    } finally {
      CurrencyFormat.decimalPlaces = 2;
    }

    // typing an amount: digits enter the whole part, after enterFraction they shift in from the right
    AmountEditState a = new AmountEditState();
    a.append('1');
    a.append('2');
    // Two digits in the whole part make 12, which is 1200 minor units.
    assertEquals(1200, a.amount);
    a.enterFraction();
    a.append('5');
    a.append('7');
    // The fraction digits 5 and 7 make 12.57.
    assertEquals(1257, a.amount);
    a.backspace();
    // Backspace in the fraction shifts it right: .57 becomes .05.
    assertEquals(1205, a.amount);
    a.endEntry();
    a.backspace();
    // After endEntry, backspace drops the whole part's last digit: 12.05 becomes 1.05.
    assertEquals(105, a.amount);
    a.setAmount(99999999999L); // "999 999 999.99" is longer than 13
    // A value too long to show is refused and leaves the amount unchanged.
    assertEquals(105, a.amount);
  }

  @Test
  public void timesOffsetsAndTimestamps() {
    // Offsets are counted in half hours, rounded to the nearest. +5:30 is 11, -3:50 is -7.67 and
    // becomes -8, and +0:10 becomes 0.
    assertEquals(11, TimeUtil.parseOffset("GMT+5:30"));
    assertEquals(-8, TimeUtil.parseOffset("-3:50"));
    assertEquals(0, TimeUtil.parseOffset("+0:10"));
    try {
      // An offset without minutes is refused with IllegalArgumentException.
      TimeUtil.parseOffset("+5");
      fail();
    } catch (IllegalArgumentException expected) {
    }
    // Formatting turns half hours back into hours: 19 is +09:30.
    assertEquals("+05:30", TimeUtil.formatOffset(11));
    assertEquals("-10:00", TimeUtil.formatOffset(-20));
    assertEquals("+09:30", TimeUtil.formatOffset(19));
    assertEquals("+00:00", TimeUtil.formatDefaultOffset()); // string 403

    // The result is in milliseconds: 1:02:03 is 3723 s. Seconds may be left out, so 23:59 is 86340
    // s.
    assertEquals(3723000, TimeUtil.parseHms("1:02:03", false));
    assertEquals(86340000, TimeUtil.parseHms("23:59", false));

    long t = 1709622489000L; // 2024-03-05T07:08:09Z
    // The clock time is read as written; the +03:00 offset does not shift it. Dividing by 1000
    // compares whole seconds.
    assertEquals(t / 1000, TimeUtil.parseTimestamp("2024-03-05T07:08:09+03:00") / 1000);
    // Text that is not a timestamp gives 0.
    assertEquals(0, TimeUtil.parseTimestamp("5 March"));
    assertEquals("2024-03-05T07:08:09+00:00", TimeUtil.formatTimestamp(t));
    // -7 half hours shows as -03:30. The clock part is left unshifted.
    TimeUtil.setDefaultOffset(-7);
    try {
      assertEquals("2024-03-05T07:08:09-03:30", TimeUtil.formatTimestamp(t));
    } finally {
      TimeUtil.setDefaultOffset(0);
    }
    assertEquals("05.03.2024 07:08", TimeUtil.formatDateTime(t));
    // In a pattern, D, M, y and h are two-digit fields and other characters are copied, so "at"
    // stays as written.
    assertEquals("05/03/24 at 07", TimeUtil.formatPattern(t, "D/M/y at h"));
    // startOfDay drops 07:08:09, which is 25689 s, from t.
    assertEquals(1709596800000L, TimeUtil.startOfDay(t));
  }

  @Test
  public void masksSplitIntoSegmentsAndCheckWhatIsEntered() {
    String phone = "+7 (<d{3}>) <d{3}>-<d{4}>";
    MaskedText m = new MaskedText(phone, '_', "");
    // The six segments are "+7 (", a field, ") ", a field, "-" and a field: 4+3+2+3+1+4 = 17
    // characters.
    assertEquals(6, m.segments.size());
    assertEquals(17, m.totalLength(true));
    assertEquals(4, m.homeCursor(false)); // past the leading literal
    // the text box gives back the digits only; they go to the fields, the literals stay
    m.applyText("9161234567", true);
    assertEquals("9161234567", m.getUnmaskedText());
    assertEquals("+7 (916) 123-4567", m.getDisplayText());
    TextInputItem item = new TextInputItem(-1, m);
    assertTrue(item.isValidValue());
    m.clearText();
    assertEquals("+7 (   )    -    ", m.getDisplayText());
    assertFalse(item.isValidValue());

    m = new MaskedText("<.{3,20}>", ' ', "user_1");
    // The initial text fills a mask made of one field only.
    assertEquals("user_1", m.getUnmaskedText());

    // keypad typing fills a field, skips the literal after it and takes no letter in a number field
    m = new MaskedText(phone, ' ', "");
    item = new TextInputItem(-1, m);
    for (int i = 0; i < 9; i++) {
      item.handleKey("916123456".charAt(i), 0);
    }
    item.handleKey('x', 0);
    // Nine digits end at 16, past the two literals. The refused letter leaves the cursor where it
    // was.
    assertEquals(16, m.cursorPosition);
    assertEquals("+7 (916) 123-456 ", m.getDisplayText());
    assertFalse(item.isValidValue()); // a digit short
    item.handleKey('7', 0);
    item.handleKey('8', 0);
    // The tenth digit fills the mask, and the '8' past its end is dropped.
    assertEquals(17, m.cursorPosition);
    assertTrue(item.isValidValue());
    assertEquals("9161234567", item.getInputText());
    // LEFT goes home, a digit overwrites, backspace takes that one digit back, RIGHT goes to the end
    item.handleKey(0, Canvas.LEFT);
    item.handleKey('8', 0);
    // Key code 8 is backspace.
    item.handleKey(8, 0);
    assertEquals("+7 (16 ) 123-4567", m.getDisplayText());
    item.handleKey(0, Canvas.RIGHT);
    assertEquals(17, m.cursorPosition);
    // a fixed-length field takes only full-length data; a variable one may be shorter while typing
    MaskSegment fixed = new MaskSegment("<d{3}>", ' ');
    assertTrue(fixed.isValidPartial("123"));
    // A fixed-length field needs exactly its three digits, even while typing.
    assertFalse(fixed.isValidPartial("12"));
    assertFalse(fixed.isValidPartial("12a"));
    assertFalse(fixed.isValidPartial("1234"));
    MaskSegment login = new MaskSegment("<.{3,20}>", ' ');
    assertTrue(login.isValidPartial("a"));
    // isValidPartial accepts fewer than the minimum of 3; isValid does not.
    assertFalse(login.isValid("ab"));
    assertTrue(login.isValid("abc"));

    // a text box the field refuses empties it, and typing on the row starts again at its beginning
    m = new MaskedText("<d{0,10}>", ' ', "");
    item = new TextInputItem(-1, m);
    for (int i = 0; i < 5; i++) {
      // '1' + i gives the key codes of '1' to '5'.
      item.handleKey('1' + i, 0);
    }
    item.select();
    TextBox box = (TextBox) Navigator.instance.current;
    // A digits-only field refuses "x".
    box.setString("x");
    item.commandAction(new Command("OK", Command.OK, 1), box);
    assertEquals("", m.getDisplayText());
    item.handleKey('7', 0);
    assertEquals("7", m.getDisplayText());
  }

  @Test
  public void xmlIsReadAsTheResponseParserWalksIt() throws Exception {
    XmlParser p = xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- reply -->\n<response result=\"0\">\n"
        + "<getBalance result='0'>\n  <balance> 1 250.40\n</balance><overdraft/><tree-balance></tree-balance>\n"
        + "</getBalance><getAgents result=\"0\"><row agt_id=\"7\" agt_name=\"A &amp; B &lt;x&gt;&quot;\"/>"
        + "<row agt_id=\"x\"/></getAgents></response>");
    int responses = 0, rows = 0;
    String balance = null, overdraft = "-", tree = "-";
    // moreInside steps through every element nested inside the named element and returns false
    // after its end tag.
    while (p.moreInside("response")) {
      if (p.isStartTag("response")) {
        responses++;
        assertEquals(0, p.getIntAttribute("result", -1));
        while (p.moreInside("response")) {
          if (p.isStartTag("getBalance")) {
            assertEquals(0, p.getIntAttribute("result", -1));
            while (p.moreInside("getBalance")) {
              if (p.isStartTag("balance")) {
                // Whitespace around the text is trimmed, and the space inside is kept.
                balance = p.getText();
              } else if (p.isStartTag("overdraft")) {
                overdraft = p.getText();
              } else if (p.isStartTag("tree-balance")) {
                tree = p.getText();
              }
            }
          } else if (p.isStartTag("row")) {
            if (rows++ == 0) {
              assertEquals(2, p.attributeCount);
              assertEquals(7, p.getIntAttribute("agt_id", -1));
              assertEquals("A & B <x>\"", p.getAttributeValue("agt_name"));
              // getAttributeAt gives the value when asked with true and the name with false. An
              // index out of range gives null.
              assertEquals("agt_name7", p.getAttributeAt(1, false) + p.getAttributeAt(0, true));
              assertNull(p.getAttributeAt(2, false));
            } else {
              // An attribute that is not a number gives the default.
              assertEquals(-1, p.getIntAttribute("agt_id", -1)); // not a number
              assertNull(p.getAttributeValue("agt_name"));
            }
          }
        }
      }
    }
    assertEquals(1, responses);
    assertEquals(2, rows);
    assertEquals("1 250.40", balance);
    // Both an empty element and an element with nothing inside give null text.
    assertNull(overdraft);
    assertNull(tree);
    assertFalse(p.moreInside("response"));

    // an end tag that closes the wrong element ends the document
    p = xml("<a><b></a><c/>");
    int events = 0;
    while (p.moreInside("a")) {
      assertFalse(p.isStartTag("c"));
      events++;
    }
    // Only a and b are seen: the mismatched </a> ends reading before <c/>.
    assertEquals(2, events);

    // a tab or a line break reads as a space
    p = xml("<news\tid=\"3\">Road works\ntoday</news>");
    // An empty name reads the first element.
    p.moreInside("");
    assertEquals(3, p.getIntAttribute("id", -1));
    assertEquals("Road works today", p.getText());
  }

  @Test
  public void theStringTableReadsDefTxtByItsRules() throws Exception {
    assertEquals("Payment agent", StringTable.getStringById(22)); // comments after it are not text
    // The value keeps its non-breaking space.
    assertEquals("\u00a0RUB", StringTable.getStringById(175)); // only plain spaces are trimmed
    assertEquals("Login failed:\u00a0", StringTable.getStringById(106));
    assertEquals("http://localhost:18080/tmt.jad", StringTable.getStringById(406)); // "//" without a space
    assertEquals("Clear", StringTable.getStringById(10001)); // the file replaces the built-in "<C"
    assertEquals("D.M.Y h:m", StringTable.getStringById(2001)); // built-in, not in the file
    // An id with no string reads as the id in brackets.
    assertEquals("[98765]", StringTable.getStringById(98765));
    assertTrue(StringTable.getStringById(118).startsWith("Choose Make a payment"));
    assertEquals(16777215, StringTable.getIntById(501, -1));
    assertEquals(3, StringTable.getIntById(415, -1));
    assertEquals(-1, StringTable.getIntById(403, -1)); // "+00:00" is neither decimal nor hex
    assertEquals(-1, StringTable.getIntById(98765, -1));
    assertTrue(StringTable.getBooleanById(404, false));
    assertFalse(StringTable.getBooleanById(412, true));
    // A missing id gives the default.
    assertTrue(StringTable.getBooleanById(98765, true));
    String[] parts = StringTable.splitPipes(" a;1|b;2|| ", ';');
    // Empty fields between and after the pipes are kept, and the outer spaces are trimmed.
    assertEquals(4, parts.length);
    assertEquals("a;1", parts[0]);
    assertEquals("b;2", parts[1]);
    assertEquals("", parts[3]);

    // a file may begin with a comment, and a comment may hold a slash and brackets
    StringTable.loadStrings("/comments.txt");
    assertEquals("one", StringTable.getStringById(90001));
    assertEquals("three", StringTable.getStringById(90003));
  }
}
