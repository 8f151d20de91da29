/*
 * Drives a whole payment through the screens inherited from JobTest: register, update providers,
 * open a provider by title, fill its page, move to the summary with row 60, then pay with row 64
 * and wait for the server's reply. The checks read the screen text, the PaymentRequest stored in
 * PaymentStore, the agent balance, and the commission that the amount fields write to Settings key
 * 63. MobiTel is a one-page provider, so the tests on it exercise the commission computed from
 * either amount field. City Power is checked online first, which covers its customer page, bill
 * choice, fail page and a refusal by the server. The refusal test points the client's URL list at
 * a one-shot local server and restores the list in a finally block.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

/** Paying a provider through its pages (1 → provider (58) → pages → summary → 64). */
public class PaymentTest extends JobTest {

  /**
   * Reads the AmountInput that follows the row labelled id. It throws ClassCastException when that
   * row is some other input, such as a bill's locked amount.
   */
  static String amount(int id) {
    return ((AmountInput) inputAfter(id)).amount.getText();
  }

  // ---- tests

  @Test
  public void paysMobiTelWithCommissionBothWays() throws Exception {
    register();
    long before = balance();
    updateProviders();
    open("MobiTel");
    type("9161234567");
    // Typing the credited amount (55) grosses it up by the 2 % profile: 100.00 / 0.98 = 102.04
    // paid, so the commission is 2.04.
    enter(inputAfter(55), "100");
    assertEquals("102.04", amount(54));
    assertEquals("2.04", Settings.getInstance().getString(63));
    // The reverse direction takes 2 % off the amount paid: 100.00 − 2.00 = 98.00 credited. The
    // last entry decides what the summary shows.
    enter(inputAfter(54), "100");
    assertEquals("98.00", amount(55));
    enter(inputAfter(56), "rent");

    choose(60);
    assertEquals(s(190), ((Bar) screen().header).text);
    // The summary lists amounts in minor units: 10000 paid, 200 commission, 9800 credited, which
    // matches the second entry.
    String summary = texts();
    assertTrue(summary, summary.indexOf(s(59) + ": +7 (916) 123-4567\n" + s(54) + ": " + money(10000) + "\n"
        + s(63) + ": " + money(200) + "\n" + s(55) + ": " + money(9800) + "\n" + s(56) + ": rent\n") >= 0);

    choose(64);
    waitForReply();
    assertTrue(texts(), texts().startsWith(s(112) + "\n" + s(82) + "\nMobiTel\n" + s(59) + "\n+7 (916) 123-4567\n"));
    PaymentRequest sent = (PaymentRequest) PaymentStore.getInstance().payments.elementAt(0);
    assertEquals("9161234567", sent.accountNumber);
    assertEquals(1, sent.getStatus());
    assertTrue(sent.toXml(false).toString().indexOf(" comment=\"rent\"") >= 0);
    // The balance falls by the amount paid, 10000, not by the 9800 credited.
    assertEquals(before - 10000, balance());
    choose(111);
    choose(8);
    choose(77);
    shows(56, "rent");
    String details = texts(), row = s(56) + ": rent\n";
    // The comment row appears exactly once in the details, because its first and last index are
    // equal.
    assertEquals(details, details.indexOf(row), details.lastIndexOf(row));
    rightSoftKey();
    rightSoftKey();

    // the next customer, a person's while later than the 3 seconds of string 415: paid too
    Thread.sleep(3000);
    // 5102 is 50.00 grossed up by 2 %: 50.00 / 0.98 ≈ 51.02. Without the sleep above, the store's
    // spacing would refuse this second payment.
    payMobiTel("9161112233", "50");
    assertTrue(texts(), texts().startsWith(s(112)));
    assertEquals(2, PaymentStore.getInstance().payments.size());
    assertEquals(before - 10000 - 5102, balance());
  }

  @Test
  public void withoutAnAmountThereIsNoPay() throws Exception {
    register();
    updateProviders();
    open("MobiTel");
    type("9161234567");
    choose(60);
    assertTrue(texts(), texts().endsWith(s(109) + "\n"));
    // no Pay (64), only Back
    assertEquals(6, ((ListItem) screen().items.lastElement()).key);
  }

  @Test
  public void paysCityPowerForABillOfTheCheckedCustomer() throws Exception {
    register();
    long before = balance();
    updateProviders();
    open("City Power");
    type("100200");
    choose(60);
    waitForReply();
    assertTrue(texts(), texts().indexOf("Customer\nIvanova Anna Petrovna\n") >= 0);
    // A bill is chosen by its row text. Choosing it locks the amount on the last page.
    choose(rowText("April 2024"));
    choose(rowText("Continue"));

    // the last page (next page -1): the bill's amount locked, its commission added (20.00 by
    // either period of profile 2)
    assertTrue(texts(), texts().startsWith("Electricity: payment\n"));
    // Both fields are locked: 1 000 paid, minus the 20.00 commission, gives 980 credited.
    assertTrue(texts(), texts().indexOf(s(54) + "\n1 000\n" + s(55) + "\n980\n") >= 0);
    choose(60);
    assertEquals(s(190), ((Bar) screen().header).text);
    // 100000 minor units is 1000.00, and 2000 is its 20.00 commission.
    assertTrue(texts(), texts().indexOf(s(54) + ": " + money(100000) + "\n" + s(63) + ": " + money(2000)) >= 0);
    choose(64);
    waitForReply();
    assertTrue(texts(), texts().startsWith(s(112)));
    assertEquals(before - 100000, balance());
  }

  @Test
  public void aCustomerWithNoAddressAndNoUnpaidBillsIsShownWithoutThem() throws Exception {
    register();
    updateProviders();
    open("City Power");
    type("100400");
    choose(60);
    waitForReply();
    painted();
    // The customer has no address and no bills, so the Address value is an empty line and nothing
    // follows Unpaid bills before Continue.
    assertEquals("Customer found\nCustomer\nSidorova Maria Olegovna\nAddress\n\nUnpaid bills\nContinue\n", texts());
  }

  @Test
  public void aBillChosenForOneCustomerIsNotPaidForTheNext() throws Exception {
    register();
    updateProviders();
    open("City Power");
    type("100200");
    choose(60);
    waitForReply();
    choose(rowText("April 2024"));
    choose(rowText("Continue"));
    // With a bill chosen, the amount row is not an editable AmountInput.
    assertFalse(inputAfter(54) instanceof AmountInput); // the bill's amount
    // Back (6) twice, to the contract, and the next customer's
    for (int i = 0; i < 2; i++) {
      // Selecting the last item, Back, before the right soft key makes that key step back one
      // page.
      select((ListItem) screen().items.lastElement());
      rightSoftKey();
    }
    // row(-1) is the last row of the contract page, where the next number is typed.
    enter(row(-1), "100300");
    choose(60);
    waitForReply();
    assertTrue(texts(), texts().indexOf("Petrov Oleg Ivanovich") >= 0);
    choose(rowText("Continue"));
    // The second customer has no chosen bill, so the amount is editable again.
    assertTrue(texts(), inputAfter(54) instanceof AmountInput);
  }

  @Test
  public void anUnknownContractGoesToTheFailPage() throws Exception {
    register();
    updateProviders();
    open("City Power");
    type("999999");
    choose(60);
    waitForReply();
    assertEquals("Contract not found. Check the number on your bill.\nEnter another number\n", texts());

    choose(rowText("Enter another number"));
    assertTrue(texts(), texts().startsWith("Electricity: contract\n"));
    enter(row(-1), "100200");
    choose(60);
    waitForReply();
    assertTrue(texts(), texts().indexOf("Ivanova Anna Petrovna") >= 0);
  }

  @Test
  public void aCheckTheServerRefusesReturnsToItsPageWithTheReason() throws Exception {
    register();
    updateProviders();
    open("City Power");
    type("100200");
    // The page is kept so the test can check that the refusal message returns to this same
    // instance.
    ItemListCanvas page = screen();
    // a server that refuses the check itself, with result 202
    ServerSocket refusing = answerOnce("</request>",
        "<response result=\"0\"><providers><checkPaymentRequisites result=\"202\"/></providers></response>");
    String[] urls = AppSettings.getClient().urls;
    // Only the client's URL list is swapped, so the check request goes to the local server that
    // answers once.
    AppSettings.getClient().urls = new String[] {"localhost:" + refusing.getLocalPort() + "/xml"};
    try {
      choose(60);
      waitForReply();
    } finally {
      // The URLs are restored in finally, so later tests reach the usual server even if the wait
      // fails.
      AppSettings.getClient().urls = urls;
      refusing.close();
    }
    // For result 202 the message is string 107 followed by the reason text.
    assertEquals(s(107) + "Malformed request\n", texts());
    rightSoftKey();
    assertSame(page, current());
  }
}
