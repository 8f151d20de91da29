import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The agents (home 2, Update 188), an agent's balance (178 → 180) and a transfer (179). */
public class AgentsTest extends JobTest {

  static final String RUB = s(175), AGENTS = "Kiosk Central Station\nPoint Airport\nShop Riverside\n";

  @Test
  public void listsTheAgentsShowsOnesBalanceAndTransfersToIt() throws Exception {
    register();
    // The agents store is created only by the first fetch.
    assertFalse(RmsStorage.storeExists("agents"));
    choose(2);
    waitForReply();
    assertEquals(AGENTS, texts());
    assertTrue(RmsStorage.storeExists("agents"));
    // fetched again, the list replaces the one it was refreshed from
    choose(188);
    waitForReply();
    assertEquals(AGENTS, texts());
    // Refreshing left the history no deeper than after the first fetch.
    assertEquals(2, Navigator.instance.history.size());

    choose(rowText("Shop Riverside"));
    waitForReply();
    assertTrue(current() instanceof TransferForm);
    shows(183, "Shop Riverside");
    shows(10, "350.50" + RUB);
    shows(40, "-200.00" + RUB);
    // Available is balance less overdraft: 350.50 - (-200.00) = 550.50.
    shows(41, "550.50" + RUB);

    // no amount: refused, nothing is sent
    leftSoftKey();
    // The refusal shows text 184 on screen, and the payment store stays empty.
    assertTrue(texts().indexOf(s(184)) >= 0);
    assertEquals(0, PaymentStore.getInstance().payments.size());
    rightSoftKey();

    enter(inputAfter(182), "100");
    leftSoftKey();
    waitForReply();
    assertTrue(current() instanceof AgentsForm);
    choose(rowText("Shop Riverside"));
    waitForReply();
    // The 100 transfer raised the agent's balance from 350.50 to 450.50.
    shows(10, "450.50" + RUB);
  }

  @Test
  public void anAgentsBalanceLeavesTheTerminalsAvailableAmountAlone() throws Exception {
    register();
    // the terminal's own available amount, shown on the home status bar and the Balance screen
    String available = Settings.getInstance().getString(1007);
    choose(2);
    waitForReply();
    choose(rowText("Shop Riverside"));
    waitForReply();
    // Fetching an agent's balance must not overwrite the terminal's own available amount in
    // setting 1007.
    assertEquals(available, Settings.getInstance().getString(1007));
  }

  @Test
  public void backOnTheListsLastRowReturnsHome() throws Exception {
    register();
    choose(2);
    waitForReply();
    painted();
    // One DOWN per row brings the selection to the last row wherever it started.
    for (int i = 0; i < screen().items.size(); i++) {
      press(Canvas.DOWN);
    }
    rightSoftKey();
    assertTrue("still on\n" + texts(), current() instanceof CommandMenu);
  }
}
