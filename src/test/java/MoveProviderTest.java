/*
 * Drives the provider list through its Move mode. After registering and updating providers, the
 * first test opens the three-row list, enters Move with the left soft key, moves the top row down
 * and checks both the shown rows and the order saved under "puilist". The second test checks that
 * Move on an empty list changes neither the mode nor the store. The right soft key's label shows
 * which mode is active.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Moving a provider in the flat provider list (ItemList): Move (171), DOWN, Done (170). */
public class MoveProviderTest extends JobTest {

  /** The label a list's footer shows on the right soft key, null for none. */
  static String rightKey(ItemListCanvas c) throws Exception {
    // The footer and its label are private, so they are read by reflection; a screen without a
    // footer yields null.
    Field footer = ItemListCanvas.class.getDeclaredField("footer");
    Field right = CommandBar.class.getDeclaredField("rightText");
    footer.setAccessible(true);
    right.setAccessible(true);
    Object bar = footer.get(c);
    return bar == null ? null : (String) right.get(bar);
  }

  static void waitForRightKey(final String label) throws Exception {
    waitFor("right soft key " + label, new Condition() {
      public boolean holds() throws Exception {
        // The mode switch is delivered through the event thread, so the label is polled instead of
        // checked once.
        return label.equals(rightKey(screen()));
      }
    });
  }

  static void openFlatList() throws Exception {
    choose(1);
    waitFor("the provider rows", new Condition() {
      public boolean holds() {
        // Exactly three rows is the count of providers this test's update leaves, so the list is
        // known to be filled.
        return screen() instanceof ItemList && screen().items.size() == 3;
      }
    });
  }

  @Test
  public void movesTheFirstProviderDownAndKeepsTheOrder() throws Exception {
    register();
    updateProviders();
    openFlatList();
    assertEquals("MobiTel\nCity Power\nHomeNet Internet\n", texts());

    leftSoftKey();
    waitForRightKey(s(170));
    press(Canvas.UP); // the first row goes no higher
    assertEquals("MobiTel\nCity Power\nHomeNet Internet\n", texts());
    press(Canvas.DOWN);
    assertEquals("City Power\nMobiTel\nHomeNet Internet\n", texts());
    rightSoftKey();
    // Done has already written the new order, so the store is read directly.
    Vector stored = (Vector) RmsStorage.loadObject("puilist");
    assertEquals("City Power", ((MenuLink) stored.elementAt(0)).title);
    assertEquals("MobiTel", ((MenuLink) stored.elementAt(1)).title);

    // Back in normal mode, the right key returns home; reopening must then show the saved order.
    waitForRightKey(s(6));
    rightSoftKey();
    openFlatList();
    assertEquals("City Power\nMobiTel\nHomeNet Internet\n", texts());
  }

  @Test
  public void moveOnAnEmptyListDoesNothing() throws Exception {
    register();
    // With an empty stored list there is no row to move, so Move must leave the label and the
    // store as they were.
    RmsStorage.saveObject("puilist", new Vector());
    choose(1);
    painted();
    leftSoftKey();
    assertEquals(s(6), rightKey(screen()));
    assertEquals(0, ((Vector) RmsStorage.loadObject("puilist")).size());
  }
}
