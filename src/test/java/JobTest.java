import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import static org.junit.Assert.assertTrue;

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
    // The MIDlet and its private controller field are fetched once per JVM. The program itself is
    // restarted for each test below.
    if (midlet == null) {
      midlet = (main) MIDletBridge.getCurrentMIDlet();
      Field f = main.class.getDeclaredField("controller");
      f.setAccessible(true);
      app = (AppController) f.get(midlet);
    }
    // The stores are deleted and the singletons reset while paused, so startApp builds from empty.
    midlet.pauseApp();
    RmsStorage.deleteAllStores();
    Settings.getInstance().reset();
    PaymentStore.reset();
    midlet.startApp();
    // Steps must not run before the first paint sets the selection.
    painted();
  }

  /**
   * Unlike startProgram, this keeps the record stores.
   */
  static void restart() {
    midlet.pauseApp();
    midlet.startApp();
  }

  private static synchronized void startServer() throws Exception {
    if (server != null) {
      return;
    }
    // string 409 is host:port/path
    String address = s(409);
    // The port is read between the colon and the first slash: "host:8080/x" gives 8080.
    int port = Integer.parseInt(address.substring(address.indexOf(':') + 1, address.indexOf('/')));
    // One 60 s deadline covers both waits.
    long end = System.currentTimeMillis() + 60000;
    // the stand-in of the test JVM before may still be stopping
    while (listening(port)) {
      if (System.currentTimeMillis() > end) {
        throw new IllegalStateException("port " + port + " stays busy");
      }
      Thread.sleep(100);
    }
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
    while (!listening(port)) {
      if (!server.isAlive() || System.currentTimeMillis() > end) {
        throw new IllegalStateException("server stand-in did not start, see " + System.getProperty("serverLog"));
      }
      Thread.sleep(100);
    }
  }

  private static boolean listening(int port) {
    try {
      // A connection that opens means something is listening.
      new Socket("localhost", port).close();
      return true;
    } catch (Exception e) {
      return false;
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
        // Rows are refreshed first, so changed settings show without repainting. Rows that are not
        // TextItem are skipped.
        t.refreshText();
        b.append(t.text);
        if (row instanceof LabelValueItem) {
          b.append(": ").append(((LabelValueItem) row).getText());
        }
        b.append('\n');
      }
    }
    return b.toString();
  }

  static String s(int id) {
    return StringTable.getStringById(id);
  }

  /** Asserts a "label: value" row on the shown screen. */
  static void shows(int label, String value) {
    assertTrue(texts(), texts().indexOf(s(label) + ": " + value + "\n") >= 0);
  }

  /** The date as the screens show it, of a time in this program's local time. */
  static String day(long localTime) {
    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
    // Formatted in UTC, because local times already include the program's offset and must not be
    // shifted by the JVM's zone.
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(localTime));
  }

  // ---- keys

  /**
   * Presses a key on the shown screen in the display's event thread, as the phone delivers keys:
   * never during a paint, which pads a masked field's text as it draws it.
   */
  static void key(final int code) throws InterruptedException {
    final ItemListCanvas c = screen();
    final Throwable[] thrown = new Throwable[1];
    final boolean[] done = new boolean[1];
    Display.getDisplay(midlet).callSerially(new Runnable() {
      public void run() {
        try {
          c.keyPressed(code);
        } catch (Throwable t) {
          thrown[0] = t;
        }
        synchronized (done) {
          done[0] = true;
          done.notifyAll();
        }
      }
    });
    // The test thread blocks until the key has been handled.
    synchronized (done) {
      while (!done[0]) {
        done.wait();
      }
    }
    // Errors and exceptions from keyPressed are rethrown here, so the test fails on them.
    // keyPressed throws no checked exceptions, so anything else is unchecked.
    if (thrown[0] instanceof Error) {
      throw (Error) thrown[0];
    } else if (thrown[0] != null) {
      throw (RuntimeException) thrown[0];
    }
  }

  static void press(int gameAction) throws InterruptedException {
    key(screen().getKeyCode(gameAction));
  }

  static void leftSoftKey() throws InterruptedException {
    key(-6);
  }

  static void rightSoftKey() throws InterruptedException {
    key(-7);
  }

  /** Waits for the shown screen's first paint, which moves its selection to the first row. */
  static void painted() throws Exception {
    final ItemListCanvas c = screen();
    // needsLayout is private; it is cleared by the first paint.
    final Field layout = ItemListCanvas.class.getDeclaredField("needsLayout");
    layout.setAccessible(true);
    waitFor("the screen painted", new Condition() {
      public boolean holds() throws Exception {
        return !layout.getBoolean(c);
      }
    });
  }

  /** Moves the selection to the row with the keys and presses FIRE. */
  static void choose(ListItem row) throws Exception {
    select(row);
    press(Canvas.FIRE);
  }

  /** Moves the selection to the row with the keys. */
  static void select(ListItem row) throws Exception {
    painted();
    ItemListCanvas c = screen();
    int target = c.items.indexOf(row);
    // A row that cannot be selected cannot be reached with keys.
    if (target < 0 || !row.selectable) {
      throw new AssertionError("no such row to choose on " + c);
    }
    Field f = ItemListCanvas.class.getDeclaredField("selectedIndex");
    f.setAccessible(true);
    // At most 200 presses, so a row the selection never reaches does not hold the test forever.
    for (int i = 0; i < 200 && f.getInt(c) != target; i++) {
      press(f.getInt(c) < target ? Canvas.DOWN : Canvas.UP);
    }
  }

  /** The first row of the shown screen whose text is the string id's, or that has this key. */
  static ListItem row(int id) {
    ItemListCanvas c = screen();
    for (int i = 0; i < c.items.size(); i++) {
      ListItem item = (ListItem) c.items.elementAt(i);
      // A row matches on its key or on its text, and the first match wins.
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
    // The text is set and OK is passed straight to the row, as the text box's OK command would.
    box.setString(value);
    ((javax.microedition.lcdui.CommandListener) input).commandAction(new Command("OK", Command.OK, 1), box);
  }

  /** The input row that follows the label row with this string id. */
  static ListItem inputAfter(int labelId) {
    ItemListCanvas c = screen();
    // The input row must come directly after its label row.
    return (ListItem) c.items.elementAt(c.items.indexOf(row(labelId)) + 1);
  }

  /** A server on this machine that answers one request, read up to the text that ends it, with this body. */
  static ServerSocket answerOnce(final String end, final String body) throws IOException {
    final ServerSocket server = new ServerSocket(0);
    new Thread() {
      public void run() {
        try {
          Socket s = server.accept();
          InputStream in = s.getInputStream();
          StringBuffer request = new StringBuffer();
          while (request.toString().indexOf(end) < 0) {
            request.append((char) in.read());
          }
          byte[] bytes = body.getBytes("UTF-8");
          OutputStream out = s.getOutputStream();
          // Content-Length counts the UTF-8 bytes of the body.
          out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + bytes.length
              + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
          out.write(bytes);
          out.flush();
          s.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();
    return server;
  }

  // ---- waiting for the server's reply

  interface Condition {
    boolean holds() throws Exception;
  }

  static void waitFor(String what, Condition condition) throws Exception {
    // Waits at most 20 s. The failure message shows the current screen and its rows.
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
   * Waits until the waiting screen has gone and the connection thread waits for the next request.
   * Meanwhile the polling timer is woken: MicroEmulator's timer can miss the wake-up of a task
   * scheduled right after the timer is made, as the program's polls are.
   */
  static void waitForReply() throws Exception {
    // The short sleep gives the request time to start, so the wait does not pass on the state from
    // before it.
    Thread.sleep(50);
    final Field config = AppSettings.class.getDeclaredField("client");
    final Field requests = AppController.class.getDeclaredField("requests");
    final Field timer = RequestController.class.getDeclaredField("timer");
    config.setAccessible(true);
    requests.setAccessible(true);
    timer.setAccessible(true);
    waitFor("the server's reply", new Condition() {
      public boolean holds() throws Exception {
        Object polls = timer.get(requests.get(app));
        if (polls != null) {
          Field f = polls.getClass().getDeclaredField("tasks");
          f.setAccessible(true);
          Object tasks = f.get(polls);
          synchronized (tasks) {
            // The wake-up goes to the timer's private task queue.
            tasks.notifyAll();
          }
        }
        Thread client = (Thread) config.get(null);
        return !(current() instanceof WaitScreen) && (client == null || waitsForRequest(client));
      }
    });
  }

  /** Whether the connection thread waits in its loop for the next request. */
  private static boolean waitsForRequest(Thread client) {
    StackTraceElement[] stack = client.getStackTrace();
    int i = 0;
    // Frames inside Object are skipped. The first frame after them must be HttpClient.run for the
    // thread to count as waiting.
    while (i < stack.length && stack[i].getClassName().equals("java.lang.Object")) {
      i++;
    }
    return i > 0 && i < stack.length && stack[i].getClassName().equals("HttpClient")
        && stack[i].getMethodName().equals("run");
  }

  static void waitForText(final String text) throws Exception {
    waitFor("\"" + text + "\"", new Condition() {
      public boolean holds() {
        return current() instanceof ItemListCanvas && texts().indexOf(text) >= 0;
      }
    });
  }

  // ---- steps several jobs start with

  /** Settings → Update providers, then back home. */
  static void updateProviders() throws Exception {
    choose(4);
    choose(14);
    waitForReply();
    rightSoftKey();
    rightSoftKey();
  }

  /** Pays 100.00 to MobiTel's 9161112233 the way a user does, from home back to home. */
  static void pay() throws Exception {
    choose(1);
    choose(25); // the provider list is empty after a fresh start: Update
    waitForReply();
    rightSoftKey();
    payMobiTel("9161112233", "100");
    choose(111);
  }

  /** Make a payment → MobiTel: the number and the amount credited typed, Next, Pay, the reply awaited. */
  static void payMobiTel(String number, String credited) throws Exception {
    open("MobiTel");
    type(number);
    enter(inputAfter(55), credited);
    choose(60);
    choose(64);
    waitForReply();
  }

  /** Make a payment → the provider's row: its first page. */
  static void open(String provider) throws Exception {
    choose(1);
    waitForText(provider);
    choose(rowText(provider));
  }

  /** Moves the selection to the page's masked field and presses the keys. */
  static void type(String keys) throws Exception {
    painted();
    ItemListCanvas c = screen();
    Field f = ItemListCanvas.class.getDeclaredField("selectedIndex");
    f.setAccessible(true);
    // The selection moves down until it is on the masked field.
    while (!(c.items.elementAt(f.getInt(c)) instanceof TextInputItem)) {
      press(Canvas.DOWN);
    }
    for (int i = 0; i < keys.length(); i++) {
      // Each character is sent as its own key code.
      key(keys.charAt(i));
    }
  }

  static String money(long minor) {
    return CurrencyFormat.formatGrouped(minor) + s(175);
  }

  /** The terminal's balance the server last sent, in minor units. */
  static long balance() {
    String shown = Settings.getInstance().getString(1005);
    // The currency suffix is cut off before parsing: "25 000.00" followed by the suffix gives
    // 2500000.
    return CurrencyFormat.parseAmount(shown.substring(0, shown.indexOf(s(175))));
  }

  /** Registers the terminal through the start form, leaves the PIN dialog and is at home. */
  void register() throws Exception {
    register(TERMINAL, LOGIN, PASSWORD);
    waitForReply();
    // The right soft key leaves the PIN dialog.
    rightSoftKey();
  }

  static void register(String terminal, String login, String password) throws Exception {
    enter(inputAfter(20), login);
    enter(inputAfter(21), password);
    enter(inputAfter(19), terminal);
    // Row 23 is chosen only after all three fields have been filled in.
    choose(23);
  }
}
