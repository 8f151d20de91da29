/*
 * Exercises the Options menu after registering. The tests toggle stored switches and follow the
 * grouped provider menu down to a payment page. They also set the history size, time zone, font
 * and language, check that a version compares as newer against a one-shot local server, and log
 * out. A font or language choice rebuilds the program, which shows as the old Options screen's
 * items being null and the home rows coming back.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The Options menu (home 4), its stored switches and the choices that rebuild the program. */
public class OptionsTest extends JobTest {

  @Test
  public void switchesAreStoredAndTheGroupedMenuLeadsToAProvidersPayment() throws Exception {
    register();
    updateProviders();
    choose(4);
    choose(18);
    // Each default passed is the opposite of the expected value, so a key left unset fails the
    // assertion.
    assertFalse(Settings.getInstance().getBoolean(18, true));
    choose(189);
    assertTrue(Settings.getInstance().getBoolean(189, false));
    choose(176);
    assertTrue(Settings.getInstance().getBoolean(176, false));
    rightSoftKey();

    // With the switches on, the payment menu shows groups, walked three levels down to City
    // Power's first page.
    choose(1);
    assertEquals("Mobile phone\nHome services\n", texts());
    choose(rowText("Home services"));
    assertEquals("Electricity\nHomeNet Internet\n", texts());
    choose(rowText("Electricity"));
    assertEquals("City Power\n", texts());
    choose(rowText("City Power"));
    assertTrue(texts(), texts().startsWith("Electricity: contract\nContract number\n"));
  }

  @Test
  public void historySizeTimeZoneAndFont() throws Exception {
    register();
    choose(4);
    ItemListCanvas options = screen();
    choose(157);
    ListItem size = inputAfter(158);
    choose(size);
    TextBox box = (TextBox) current();
    // The size box accepts at most three characters.
    assertEquals(3, box.getMaxSize());
    box.setString("25");
    ((CommandListener) size).commandAction(new Command("OK", Command.OK, 1), box);
    choose(160);
    // Save returns to the same Options screen object, not a new one.
    assertSame(options, current());
    assertEquals("25", Settings.getInstance().getString(158));

    choose(17);
    assertTrue(((SavedChoice) rowText("+00:00")).isSelected());
    choose(rowText("+03:00"));
    // The offset is stored as its choice index, here 6, under key 1013.
    assertEquals(6, Settings.getInstance().getInt(1013, 100));
    choose(91);
    assertSame(options, current());
    assertEquals("+03:00", TimeUtil.formatDefaultOffset());

    choose(139);
    choose(142);
    // The font choice is stored as 3, and the font shared by every text row becomes large.
    assertEquals(3, Settings.getInstance().getInt(402, 0));
    assertEquals(Font.SIZE_LARGE, TextItem.font.getSize());
    assertNull(options.items);
    assertTrue(texts(), texts().startsWith(s(1) + "\n" + s(2)));
  }

  @Test
  public void versionCheckAndLanguage() throws Exception {
    register();
    choose(4);
    ItemListCanvas options = screen();
    choose(15);
    waitForText(s(166));
    rightSoftKey();
    assertSame(options, current());

    choose(115);
    choose(rowText("default"));
    assertEquals("def", Settings.getInstance().getString(1023));
    assertNull(options.items);
    assertTrue(texts(), texts().startsWith(s(1) + "\n" + s(2)));
  }

  @Test
  public void aVersionWithATwoDigitPartIsNewer() throws Exception {
    register();
    // Answers the descriptor request after the blank line that ends the HTTP headers.
    ServerSocket jad = answerOnce("\r\n\r\n", "MIDlet-Version: 1.10.0\n");
    try {
      new VersionChecker(app, "http://localhost:" + jad.getLocalPort() + "/tmt.jad", "1.9.0");
      // Message 164 shows only if the version parts compare as numbers, with 10 above 9; compared
      // as text, "1.10" would sort before "1.9".
      waitForText(s(164));
    } finally {
      jad.close();
    }
  }

  @Test
  public void logoutAsksFirstThenWipesTheStores() throws Exception {
    register();
    String serial = Settings.getInstance().getString(1022);
    choose(4);
    choose(11);
    // Logout asks first; the right soft key declines, and the logged-in switch 1002 stays on.
    assertTrue(texts().indexOf(s(27)) >= 0);
    rightSoftKey();
    assertTrue(Settings.getInstance().getBoolean(1002, false));

    choose(11);
    // Confirming returns to the register form, clears key 1009 and gives a new value for key 1022.
    leftSoftKey();
    assertTrue(current() instanceof RegisterForm);
    assertFalse(Settings.getInstance().getBoolean(1002, false));
    assertEquals("", Settings.getInstance().getString(1009));
    assertFalse(serial.equals(Settings.getInstance().getString(1022)));
  }
}
