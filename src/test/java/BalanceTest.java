import static org.junit.Assert.*;

import org.junit.Test;

/** The balance (Account 3 → 10): balance, overdraft, available and update time; Refresh (43). */
public class BalanceTest extends JobTest {

  /**
   * TIME matches an hh:mm:ss clock time.
   */
  static final String RUB = s(175), TIME = "\\d\\d:\\d\\d:\\d\\d";

  @Test
  public void showsTheServersBalanceAndRefreshesIt() throws Exception {
    register();
    choose(3);
    choose(10);
    // as the server answered at registration, available being balance less overdraft
    shows(10, "25 000.00" + RUB);
    shows(40, "-5 000.00" + RUB);
    // Available is balance less overdraft: 25 000 - (-5 000) = 30 000.
    shows(41, "30 000.00" + RUB);
    assertTrue(texts(), texts().matches("(?s).*\n" + s(42) + ": " + TIME + "\n.*"));

    // still showing what was fetched yesterday: the date shows instead of the time
    long yesterday = TimeUtil.localTimeMillis() - 86400000L;
    // The settings are written directly. texts() refreshes each row, so the screen shows them
    // without being reopened.
    Settings.getInstance().setObject(1005, "24 000.00" + RUB);
    Settings.getInstance().setLong(1008, yesterday);
    shows(10, "24 000.00" + RUB);
    shows(42, day(yesterday));

    choose(43);
    waitForReply();
    // Refresh replaces the planted balance with the server's 25 000.00 again.
    shows(10, "25 000.00" + RUB);
    shows(41, "30 000.00" + RUB);
    assertTrue(texts(), texts().matches("(?s).*\n" + s(42) + ": " + TIME + "\n.*"));

    // after Log out and registering again, the update time shows again
    rightSoftKey();
    rightSoftKey();
    choose(4);
    choose(11);
    leftSoftKey();
    register();
    choose(3);
    choose(10);
    assertTrue(texts(), texts().matches("(?s).*\n" + s(42) + ": " + TIME + "\n.*"));
  }
}
