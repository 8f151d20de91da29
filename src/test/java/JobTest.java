import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/**
 * Base of the job tests: each test starts the program afresh in the running MIDlet (paused, record
 * stores emptied, started again) against the server stand-in, which each test JVM starts once on
 * the port of string 409. The steps press the keys a user presses.
 */
@RunWith(MidletRunner.class)
public abstract class JobTest {

  static final String TERMINAL = "10245", LOGIN = "demo", PASSWORD = "demo123";

  private static Process server;

  /** The MIDlet MicroEmulator started, and its controller. */
  static main midlet;

  static AppController app;

  @Before
  public void startProgram() throws Exception {
    startServer();
    if (midlet == null) {
      midlet = (main) MIDletBridge.getCurrentMIDlet();
      Field f = main.class.getDeclaredField("controller");
      f.setAccessible(true);
      app = (AppController) f.get(midlet);
    }
    midlet.pauseApp();
    RmsStorage.deleteAllStores();
    Settings.getInstance().reset();
    PaymentStore.reset();
    midlet.startApp();
  }

  private static synchronized void startServer() throws Exception {
    if (server != null) {
      return;
    }
    // string 409 is host:port/path
    String address = s(409);
    int port = Integer.parseInt(address.substring(address.indexOf(':') + 1, address.indexOf('/')));
    server = new ProcessBuilder("java", "stubs/PaymentServer.java", String.valueOf(port), System.getProperty("jad"))
        .redirectErrorStream(true).redirectOutput(new File(System.getProperty("serverLog"))).start();
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        server.destroy();
        try {
          server.waitFor();
        } catch (InterruptedException e) {
        }
      }
    });
    long end = System.currentTimeMillis() + 60000;
    while (true) {
      try {
        new Socket("localhost", port).close();
        return;
      } catch (Exception notYet) {
        if (System.currentTimeMillis() > end) {
          throw new IllegalStateException("server stand-in did not start");
        }
        Thread.sleep(100);
      }
    }
  }

  // ---- what is shown

  static Displayable current() {
    return Navigator.instance.current;
  }

  static ItemListCanvas screen() {
    return (ItemListCanvas) current();
  }

  /** The texts of the shown screen's rows, one a line; a label row with a value reads "label: value". */
  static String texts() {
    return texts(screen());
  }

  static String texts(ItemListCanvas c) {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < c.items.size(); i++) {
      Object row = c.items.elementAt(i);
      if (row instanceof TextItem) {
        TextItem t = (TextItem) row;
        t.refreshText();
        b.append(t.text);
        if (row instanceof TextItem2) {
          b.append(": ").append(((TextItem2) row).getText());
        }
        b.append('\n');
      }
    }
    return b.toString();
  }

  static String s(int id) {
    return StringTable.getStringById(id);
  }

  // ---- keys

  static void press(int gameAction) {
    ItemListCanvas c = screen();
    c.keyPressed(c.getKeyCode(gameAction));
  }

  static void leftSoftKey() {
    screen().keyPressed(-6);
  }

  static void rightSoftKey() {
    screen().keyPressed(-7);
  }

  /** Moves the selection to the row with key code (or, for key 0 rows, the item) and presses FIRE. */
  static void choose(ListItem row) throws Exception {
    ItemListCanvas c = screen();
    int target = c.items.indexOf(row);
    if (target < 0 || !row.selectable) {
      throw new AssertionError("no such row to choose on " + c);
    }
    Field f = ItemListCanvas.class.getDeclaredField("selectedIndex");
    f.setAccessible(true);
    for (int i = 0; i < 200 && f.getInt(c) != target; i++) {
      press(f.getInt(c) < target ? Canvas.DOWN : Canvas.UP);
    }
    press(Canvas.FIRE);
  }

  /** The first row of the shown screen whose text is the string id's, or that has this key. */
  static ListItem row(int id) {
    ItemListCanvas c = screen();
    for (int i = 0; i < c.items.size(); i++) {
      ListItem item = (ListItem) c.items.elementAt(i);
      if (item.key == id || item instanceof TextItem && s(id).equals(((TextItem) item).text)) {
        return item;
      }
    }
    throw new AssertionError("no row " + id + " (" + s(id) + ") on\n" + texts());
  }

  static ListItem rowText(String text) {
    ItemListCanvas c = screen();
    for (int i = 0; i < c.items.size(); i++) {
      ListItem item = (ListItem) c.items.elementAt(i);
      if (item instanceof TextItem && text.equals(((TextItem) item).text)) {
        return item;
      }
    }
    throw new AssertionError("no row " + text + " on\n" + texts());
  }

  /** Chooses the row with this key or label id. */
  static void choose(int id) throws Exception {
    choose(row(id));
  }

  /** Opens an input row's text box, types the value and confirms it with OK. */
  static void enter(ListItem input, String value) throws Exception {
    choose(input);
    TextBox box = (TextBox) current();
    box.setString(value);
    ((javax.microedition.lcdui.CommandListener) input).commandAction(new Command("OK", Command.OK, 1), box);
  }

  /** The input row that follows the label row with this string id. */
  static ListItem inputAfter(int labelId) {
    ItemListCanvas c = screen();
    return (ListItem) c.items.elementAt(c.items.indexOf(row(labelId)) + 1);
  }

  // ---- waiting for the server's reply

  interface Condition {
    boolean holds() throws Exception;
  }

  static void waitFor(String what, Condition condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + "; shown: " + current()
            + (current() instanceof ItemListCanvas ? "\n" + texts() : ""));
      }
      Thread.sleep(20);
    }
  }

  /**
   * Waits until the waiting screen has gone and the connection thread waits for the next request
   * (a request handed on while it still finishes the last one is lost, as a person is not that
   * quick).
   */
  static void waitForReply() throws Exception {
    Thread.sleep(50);
    final Field config = AppSettings.class.getDeclaredField("config");
    config.setAccessible(true);
    waitFor("the server's reply", new Condition() {
      public boolean holds() throws Exception {
        Thread client = (Thread) config.get(null);
        return !(current() instanceof SplashScreen)
            && (client == null || client.getState() == Thread.State.WAITING);
      }
    });
  }

  static void waitForText(final String text) throws Exception {
    waitFor("\"" + text + "\"", new Condition() {
      public boolean holds() {
        return current() instanceof ItemListCanvas && texts().indexOf(text) >= 0;
      }
    });
  }

  // ---- steps several jobs start with

  /** Registers the terminal through the start form, leaves the PIN dialog and is at home. */
  void register() throws Exception {
    register(TERMINAL, LOGIN, PASSWORD);
    waitForReply();
    rightSoftKey();
  }

  static void register(String terminal, String login, String password) throws Exception {
    enter(inputAfter(20), login);
    enter(inputAfter(21), password);
    enter(inputAfter(19), terminal);
    choose(23);
  }
}
