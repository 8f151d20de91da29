import static org.junit.Assert.*;

import org.junit.Test;

/** The amount limits (Settings → 147) and the checks a payment's last page makes with them. */
public class LimitsTest extends JobTest {

  /** Settings → Amount limits: the four amounts typed, then Save (149). */
  static void limits(String min, String low, String high, String max) throws Exception {
    // Settings (4), then Amount limits (147); the four fields follow labels 143 to 146 in this
    // order.
    choose(4);
    choose(147);
    enter(inputAfter(143), min);
    enter(inputAfter(144), low);
    enter(inputAfter(145), high);
    enter(inputAfter(146), max);
    leftSoftKey();
  }

  /** The amount credited typed on the MobiTel page, then Next. */
  static void next(String amount) throws Exception {
    enter(inputAfter(55), amount);
    choose(60);
  }

  static void openMobiTel() throws Exception {
    open("MobiTel");
    type("9161234567");
  }

  /**
   * The credited amount is given in hundredths, as the summary formats it; the summary's last row
   * must be Pay (64).
   */
  static void assertSummaryOf(long credited) {
    assertTrue(texts(), texts().indexOf(s(55) + ": " + money(credited)) >= 0);
    assertEquals(64, ((ListItem) screen().items.lastElement()).key);
  }

  @Test
  public void limitsAreSavedOnlyInOrder() throws Exception {
    register();
    // The low confirmation amount 50 lies under the minimum 100, so Save is refused with string
    // 150 and nothing is stored.
    limits("100", "50", "500", "1000");
    assertEquals(s(150) + "\n", texts());
    rightSoftKey();
    // A low amount equal to the minimum is accepted: equal limits count as in order.
    enter(inputAfter(144), "100");
    leftSoftKey();
    assertNotNull(row(147));

    // kept over a restart
    restart();
    choose(4);
    choose(147);
    long[] shown = new long[4];
    for (int i = 0; i < 4; i++) {
      shown[i] = ((AmountInput) inputAfter(143 + i)).amount.amount;
    }
    // Amounts are kept in hundredths: 100 typed reads back as 10000.
    assertArrayEquals(new long[] {10000, 10000, 50000, 100000}, shown);
  }

  @Test
  public void eachLimitRefusesWarnsOrGoesOnToTheSummary() throws Exception {
    register();
    updateProviders();
    limits("10", "50", "500", "1000");
    rightSoftKey();
    openMobiTel();
    // 5 is under the minimum 10 and 2000 over the maximum 1000: both are refused (154, 155). 700
    // over 500 and 20 under 50 only warn (153, 152).
    next("5");
    assertEquals(s(154) + "\n", texts());
    rightSoftKey();
    next("2000");
    assertEquals(s(155) + "\n", texts());
    rightSoftKey();
    next("700");
    assertEquals(s(153) + "\n", texts());
    rightSoftKey();
    next("20");
    assertEquals(s(152) + "\n", texts());
    // The warning's left soft key goes on. 20.00 shows as 2000 hundredths.
    leftSoftKey();
    assertSummaryOf(2000);

    // between the two confirmation amounts: no warning
    restart();
    openMobiTel();
    next("100");
    assertSummaryOf(10000);

    // a maximum alone: zero confirmation amounts warn of nothing
    restart();
    limits("0", "0", "0", "1000");
    rightSoftKey();
    openMobiTel();
    next("100");
    assertSummaryOf(10000);
  }
}
