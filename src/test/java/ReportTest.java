/*
 * Drives the report from home row 81. The start date is set through the date row's Form editor, a
 * provider is picked optionally through row 94, then the left soft key shows the report and the
 * test waits for the reply. Each report row is the provider name cut to seven characters, the
 * account and the amount. Choosing a row opens its details: status, error text and identifiers.
 */
import static org.junit.Assert.*;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The report (home 81): dates, provider filter (94), Show (85, polled), a row's details (88). */
public class ReportTest extends JobTest {

  /**
   * These are all three payments in the order the server lists them. The MobiTel one is the
   * oldest, about two days back.
   */
  static final String RUB = s(175), ALL = "MobiTel 9161234567 102.00" + RUB + "\nCity Po 100300 471.93" + RUB
      + "\nHomeNet ivanov 505.05" + RUB + "\n";

  @Test
  public void reportsThePeriodsPaymentsAndARowsDetails() throws Exception {
    register();
    updateProviders();
    choose(81);
    assertTrue(texts(), texts().startsWith(s(82) + "\n" + s(94) + "\n"));
    // from 36 hours ago: yesterday's and today's payments, not the one two days ago
    from(System.currentTimeMillis() - 36 * 3600000L);
    leftSoftKey();
    waitForReply();
    assertEquals("City Po 100300 471.93" + RUB + "\nHomeNet ivanov 505.05" + RUB + "\n", texts());

    choose(rowText("HomeNet ivanov 505.05" + RUB));
    shows(82, "HomeNet");
    shows(59, "ivanov");
    shows(54, "505.05" + RUB);
    shows(55, "500.00" + RUB);
    shows(69, s(97));
    // The failed payment's details show its code in brackets with the text Labels gives for 220.
    assertTrue(texts(), texts().indexOf("[220]: Insufficient funds on the agent balance") >= 0);
    shows(19, TERMINAL);
    shows(67, "700003");
    shows(89, "1700000000003");
  }

  @Test
  public void filtersByAProviderAndThenByAllAgain() throws Exception {
    register();
    updateProviders();
    choose(81);
    // Three days back covers all three payments.
    from(System.currentTimeMillis() - 3 * 86400000L); // all three payments
    provider("HomeNet Internet");
    assertTrue(texts(), texts().startsWith(s(82) + "\nHomeNet Internet\n"));
    leftSoftKey();
    waitForReply();
    assertEquals("HomeNet ivanov 505.05" + RUB + "\n", texts());

    rightSoftKey();
    // Choosing the all-providers row (string 94) removes the filter again.
    provider(s(94));
    assertTrue(texts(), texts().startsWith(s(82) + "\n" + s(94) + "\n"));
    leftSoftKey();
    waitForReply();
    assertEquals(ALL, texts());
  }

  static void provider(String name) throws Exception {
    choose(94);
    waitForText(name);
    choose(rowText(name));
  }

  /** Sets the report's start through the date row's editor. */
  static void from(long time) throws Exception {
    // The date row opens a Form. Its first item is the DateField that is set directly below.
    DateItem from = (DateItem) inputAfter(83);
    choose(from);
    Form form = (Form) current();
    ((DateField) form.get(0)).setDate(new Date(time));
    // Calling commandAction with an OK command stands for pressing OK, which takes the date from
    // the form.
    from.commandAction(new Command("OK", Command.OK, 1), form);
  }
}
