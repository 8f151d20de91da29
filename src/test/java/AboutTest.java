/*
 * Drives the About screen, reached by choosing 116 on the home screen after registering, through
 * soft keys and row choices, and checks the shown text against string-table entries.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** About (home 116): version, registration, system info, the messages log and the help texts. */
public class AboutTest extends JobTest {

  @Test
  public void showsVersionAndSystemInfo() throws Exception {
    register();
    choose(116);
    choose(104);
    assertEquals(s(105) + " " + midlet.getAppProperty("MIDlet-Version") + "\n", texts());
    rightSoftKey();
    choose(126);
    String info = texts();
    assertTrue(info, info.indexOf(s(127)) >= 0 && info.indexOf(s(131)) >= 0 && info.endsWith(s(135) + "\n"));
  }

  @Test
  public void registrationShowsTheTerminalAlsoAfterLoggingOutAndInAgain() throws Exception {
    // Two rounds, so the second registration follows a logout and the terminal must still be
    // shown.
    for (int i = 0; i < 2; i++) {
      register();
      choose(116);
      choose(125);
      assertEquals(s(19) + ": " + TERMINAL + "\n" + s(20) + ": " + LOGIN + "\n" + s(110) + ": "
          + Settings.getInstance().getString(1022) + "\n", texts());
      // logout (Settings 4, 11, 28)
      rightSoftKey();
      rightSoftKey();
      choose(4);
      choose(11);
      leftSoftKey();
    }
  }

  @Test
  public void messagesLogCountsARepeatedServerError() throws Exception {
    for (int i = 0; i < 2; i++) {
      register(TERMINAL, LOGIN, "wrong");
      waitForReply();
      rightSoftKey();
    }
    register();
    choose(116);
    choose(169);
    String log = texts();
    // Two failed registrations leave one log entry with a count of 2, since the log holds one
    // message per kind.
    assertTrue(log, log.indexOf("(2) 150: ") > 0);
    assertEquals(log, log.indexOf(" 150: "), log.lastIndexOf(" 150: "));
  }

  @Test
  public void helpTexts() throws Exception {
    register();
    choose(116);
    // Steps over ids 117, 119, 121 and 123; each help text is the string at id + 1.
    for (int id = 117; id <= 123; id += 2) {
      choose(id);
      assertEquals(s(id + 1) + "\n", texts());
      rightSoftKey();
    }
  }
}
