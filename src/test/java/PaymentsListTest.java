import static org.junit.Assert.*;

import org.junit.Test;

/** The payments list (home row 8): a payment's details (77), Update (75), cancel (185, 187). */
public class PaymentsListTest extends JobTest {

  /**
   * The currency suffix the details put after each amount.
   */
  static final String RUB = s(175);

  @Test
  public void showsAPaymentRefreshesItsStatusAndCancelsIt() throws Exception {
    register();
    pay();
    choose(8);
    choose(77);
    shows(82, "MobiTel");
    shows(59, "+7 (916) 111-2233");
    // 102.04 paid for 100 credited, 2.04 commission.
    shows(54, "102.04" + RUB);
    shows(55, "100" + RUB);
    shows(63, "2.04" + RUB);
    // Status text 98 is shown while the payment is processing.
    shows(69, s(98));
    // a payment still processing offers no cancel: the left soft key does nothing
    ItemListCanvas details = screen();
    leftSoftKey();
    assertSame(details, current());
    rightSoftKey();

    // Update asks the server for the statuses: the payment is completed now
    leftSoftKey();
    waitForReply();
    choose(77);
    shows(69, s(99));

    // a completed payment can be cancelled, after a question
    leftSoftKey();
    assertTrue(texts().indexOf(s(186)) >= 0);
    leftSoftKey();
    waitForReply();
    assertTrue(current() instanceof PaymentListScreen);
    // that wait offered no Cancel
    assertNull(MoveProviderTest.rightKey(WaitScreen.show(null, false)));
    choose(77);
    shows(69, s(102));
    // A cancelled payment is stored as status 5 and shown as text 102.
    assertEquals(5, ((PaymentBase) PaymentStore.getInstance().payments.elementAt(0)).getStatus());

    // the server gave the amount back: the balance, asked for again, is whole
    rightSoftKey();
    rightSoftKey();
    choose(3);
    choose(10);
    choose(43);
    waitForReply();
    shows(10, "25 000.00" + RUB);
  }
}
