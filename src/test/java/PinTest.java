import static org.junit.Assert.*;

import org.junit.Test;

/** The PIN, set (33) after registration or from Settings (12), checked at start (31/32). */
public class PinTest extends JobTest {

  /** Types the PIN, and its repeat when the dialog asks for one. */
  static void pin(String first, String repeat) throws Exception {
    enter(inputAfter(29), first);
    // At start only one field is asked, so a null repeat skips the second.
    if (repeat != null) {
      enter(inputAfter(30), repeat);
    }
    leftSoftKey();
  }

  @Test
  public void setAfterRegistrationThenAskedAtStart() throws Exception {
    register(TERMINAL, LOGIN, PASSWORD);
    waitForReply();
    pin("1234", "1234");
    assertTrue(texts(), texts().indexOf(s(34)) >= 0);
    // The PIN is stored as typed under 29, and 1003 turns the start check on.
    assertEquals("1234", Settings.getInstance().getString(29));
    assertTrue(Settings.getInstance().getBoolean(1003, false));
    rightSoftKey();
    assertTrue(current() instanceof CommandMenu);

    // at start one field is asked for: a wrong PIN is refused, the right one opens home
    restart();
    assertTrue(current() instanceof PasswordDialog);
    pin("4321", null);
    // A wrong PIN gives message 32, and Back returns to the same dialog.
    assertTrue(texts(), texts().indexOf(s(32)) >= 0);
    rightSoftKey();
    assertTrue(current() instanceof PasswordDialog);
    pin("1234", null);
    assertTrue(current() instanceof CommandMenu);
  }

  @Test
  public void changedFromSettingsOnlyWhenBothEntriesMatch() throws Exception {
    register();
    choose(4);
    choose(12);
    pin("1111", "2222");
    assertTrue(texts(), texts().indexOf(s(35)) >= 0);
    assertFalse(Settings.getInstance().getBoolean(1003, false));
    // A mismatch stores nothing: the check stays off and the PIN empty.
    assertEquals("", Settings.getInstance().getString(29));

    rightSoftKey();
    pin("5678", "5678");
    assertTrue(texts(), texts().indexOf(s(34)) >= 0);
    assertEquals("5678", Settings.getInstance().getString(29));
    assertTrue(Settings.getInstance().getBoolean(1003, false));

    // an empty PIN turns the check off: the start goes straight home
    rightSoftKey();
    choose(4);
    choose(12);
    pin("", "");
    // The default is true, so only a stored false passes.
    assertFalse(Settings.getInstance().getBoolean(1003, true));
    restart();
    assertTrue(current() instanceof CommandMenu);
  }
}
