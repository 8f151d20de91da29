import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

/** The payment history by day (Account 3 → 156): per day, the count and total per status. */
public class HistoryTest extends JobTest {

  static final String RUB = s(175);

  @Test
  public void groupsThePaymentsByDayWithCountAndTotalPerStatus() throws Exception {
    register();
    // kept from yesterday: two completed transfers and a rejected one
    long yesterday = TimeUtil.startOfDay(TimeUtil.localTimeMillis()) - 12 * 3600000L;
    // Amounts are in minor units. The two status-2 payments add up to 100.00 + 50.25 = 150.25.
    PaymentStore.getInstance().payments.addElement(kept(2, 10000, yesterday + 60000));
    PaymentStore.getInstance().payments.addElement(kept(0, 3000, yesterday + 30000));
    PaymentStore.getInstance().payments.addElement(kept(2, 5025, yesterday));
    // and one payment today, 102.04 with commission, processing
    pay();
    // and one made a while later with the server out of reach: not sent, dated when it was made
    Thread.sleep(3000);
    // Closing the socket at once leaves a free port with nothing listening, so the payment cannot
    // reach a server.
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    String[] urls = AppSettings.getClient().urls;
    AppSettings.getClient().urls = new String[] {"localhost:" + closed.getLocalPort() + "/xml"};
    payMobiTel("9161112233", "50");
    AppSettings.getClient().urls = urls;
    assertTrue(texts(), texts().startsWith(s(49)));
    rightSoftKey();

    choose(3);
    choose(156);
    // Days come newest first, each followed by its statuses. The payments of 100 and 50 carry the
    // same 2.04 percent: 102.04 and 51.02.
    assertEquals(day(TimeUtil.localTimeMillis()) + "\n"
        + s(98) + ": 1 " + s(161) + " 102.04" + RUB + "\n"
        + s(101) + ": 1 " + s(161) + " 51.02" + RUB + "\n"
        + day(yesterday) + "\n"
        + s(97) + ": 1 " + s(161) + " 30.00" + RUB + "\n"
        + s(99) + ": 2 " + s(161) + " 150.25" + RUB + "\n", texts());
  }

  @Test
  public void aPaymentWithNoDateStartsItsOwnDay() throws Exception {
    register();
    // Date 0 is a day of its own: day(0).
    PaymentStore.getInstance().payments.addElement(kept(1, 10000, 0));
    choose(3);
    choose(156);
    assertEquals(day(0) + "\n" + s(98) + ": 1 " + s(161) + " 100.00" + RUB + "\n", texts());
  }

  static PaymentBase kept(int status, long amount, long date) {
    PaymentBase payment = new PaymentBase(1001, amount, 643, null);
    payment.status = status;
    payment.date = date;
    return payment;
  }
}
