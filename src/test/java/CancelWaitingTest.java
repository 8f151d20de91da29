import static org.junit.Assert.*;

import org.junit.Test;

/** Cancel (45) on the waiting screen returns to the screen before and stops the polling. */
public class CancelWaitingTest extends JobTest {

  @Test
  public void cancelBetweenThePollsReturnsAndStopsThem() throws Exception {
    register();
    choose(4);
    ItemListCanvas options = screen();
    choose(14);
    // The groups store appears with the first reply, while the waiting screen is still shown.
    waitFor("the first reply", new Condition() {
      public boolean holds() {
        return RmsStorage.storeExists("groups");
      }
    });
    // The waiting screen's right key must read Cancel.
    assertEquals(s(45), MoveProviderTest.rightKey(screen()));
    rightSoftKey();
    assertSame(options, current());
    // the next poll would go out 5.1 s after the first reply (PollTask) and end on "updated"
    Thread.sleep(6000);
    assertSame(options, current());
    assertFalse(RmsStorage.storeExists("puilist"));
  }
}
