/*
 * Tests rules that the payment jobs rely on, without JobTest's UI flows, under MidletRunner. It
 * covers which status changes PaymentBase.applyResponse takes, and commission by CommPeriod and
 * CommProfile. It also covers how a PaymentSession moves between its paid and credited amounts,
 * and PaymentStore's spacing, capacity and ordering. Further checks cover HttpClient sending a
 * request given while a reply is still being parsed, and Navigator's history and RecentList's
 * order. The tests share static state (Settings, RmsStorage records, CommPeriod.timeOfDay), so
 * each test sets what it reads before reading it.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/** Rules the payment jobs rest on: status changes, commission, the payment store, screen history. */
@RunWith(MidletRunner.class)
public class RulesTest {

  /**
   * The two periods are written with order 2 first. Order 1 covers 0.00 to 100.00 with a fixed
   * 3.00. Order 2 has no amount bounds and takes 2 %, at least 1.00 and at most 50.00.
   */
  static final String PROFILE = "<profile id=\"1\">"
      + "<profile-data order=\"2\" com-percent=\"2.00\" com-fix=\"0.00\" com-min=\"1.00\" com-max=\"50.00\"/>"
      + "<profile-data order=\"1\" from-amount=\"0.00\" to-amount=\"100.00\" com-percent=\"0.00\" com-fix=\"3.00\"/>"
      + "</profile>";

  /**
   * Each % is replaced by a provider id. The single page has nextPage 0 and one three-digit
   * account input.
   */
  static final String PROVIDER = "<provider id=\"%\" sName=\"P%\"><pages><page pageId=\"1\" nextPage=\"0\">"
      + "<controls><control type=\"text_input\" name=\"account\" mask=\"&lt;d{3}&gt;\"/></controls></page>"
      + "</pages></provider>";

  /**
   * The parser is returned after moreInside(""), and the constructors below are handed it in that
   * state.
   */
  static XmlParser open(String s) throws Exception {
    XmlParser p = FormatsTest.xml(s);
    p.moreInside("");
    return p;
  }

  @Test
  public void aPaymentTakesOnlyTheAllowedStatusChanges() throws Exception {
    // One response object serves every case, with its status overwritten before each apply.
    PaymentResponse r = new PaymentResponse(open("<payment result=\"7\" date=\"2024-03-05T07:08:09\"/>"));
    // A new payment starts in status 4.
    assertEquals(4, new PaymentBase(1, 100, 0, null).getStatus());
    // from 3 or 4 always, to 3 always, from 1 to 0..3, from 2 to 5 only
    for (int from = 0; from <= 5; from++) {
      for (int to = 0; to <= 5; to++) {
        PaymentBase p = new PaymentBase(1, 100, 0, null);
        long made = p.getDate();
        p.status = from;
        r.status = to;
        p.applyResponse(r);
        // For example, 2→5 is taken but 2→4 is not, and 1→4 is refused while 1→3 is taken.
        boolean taken = from == 3 || from == 4 || to == 3 || (from == 1 && to <= 3) || (from == 2 && to == 5);
        assertEquals(from + "->" + to, taken ? to : from, p.getStatus());
        // Result 7 and the response date are copied only with a taken change. Otherwise the result
        // stays 0 and the creation date stays.
        assertEquals(from + "->" + to, taken ? 7 : 0, p.getResult());
        assertEquals(taken ? r.date : made, p.getDate());
      }
    }
    // a positive amount is an enroll, otherwise a charge of the absolute value
    assertTrue(new PaymentBase(1, 1250, 0, null).toXml(false).toString().indexOf("enroll=\"12.50\"") > 0);
    // −1250 is written as a charge of 12.50.
    assertTrue(new PaymentBase(1, -1250, 0, null).toXml(false).toString().indexOf("charge=\"12.50\"") > 0);
  }

  @Test
  public void commissionFollowsPeriodsClampsAndDirection() throws Exception {
    CommPeriod p = new CommPeriod(open("<profile-data from-hour=\"09:00:00\" to-hour=\"18:00:00\" from-amount=\"10.00\""
        + " to-amount=\"5000.00\" com-percent=\"1.50\" com-fix=\"5.00\" com-min=\"15.00\" com-max=\"60.00\"/>"));
    CommPeriod.timeOfDay = 9 * 3600000L; // bounds are inclusive
    // 1.5 % of 1000.00 is 15.00, plus 5.00 fixed, so 20.00.
    assertEquals(2000, p.calcCommission(100000, true)); // 1.5 % of 1000.00 plus 5.00
    // 10.00 gives 0.15 + 5.00 = 5.15, which is raised to the 15.00 minimum.
    assertEquals(1500, p.calcCommission(1000, true)); // raised to the minimum
    // 5000.00 gives 75.00 + 5.00 = 80.00, which is cut to the 60.00 maximum.
    assertEquals(6000, p.calcCommission(500000, true)); // cut to the maximum
    assertEquals(2030, p.calcCommission(100000, false)); // gross-up: 1005.00 / 0.985 - 1000.00
    assertEquals(-1, p.calcCommission(999, true)); // below from-amount
    assertEquals(-1, p.calcCommission(500001, true)); // above to-amount
    CommPeriod.timeOfDay = 18 * 3600000L;
    assertEquals(2000, p.calcCommission(100000, true));
    // One second after 18:00 is outside the period, so the result is −1.
    CommPeriod.timeOfDay = 18 * 3600000L + 1000;
    assertEquals(-1, p.calcCommission(100000, true));
    // 08:59 is before 09:00, so it is outside too.
    CommPeriod.timeOfDay = 8 * 3600000L + 59 * 60000L;
    assertEquals(-1, p.calcCommission(100000, true));

    // periods are tried by order, whatever the order in the XML; zero bounds are no bounds
    CommProfile profile = new CommProfile(open(PROFILE));
    // 100.00 lies within order 1's 0.00–100.00, so the fixed 3.00 applies in either direction.
    assertEquals(300, profile.calcCommission(10000, true));
    assertEquals(300, profile.calcCommission(10000, false));
    // 100.01 is past order 1's upper bound, so order 2 takes 2 %, which is 2.00.
    assertEquals(200, profile.calcCommission(10001, true)); // order 2
    // 2 % of 10000.00 is 200.00, which is cut to the 50.00 maximum.
    assertEquals(5000, profile.calcCommission(1000000, true));

    // the payment form: the amount paid (54) gives the credited one (55) and back
    Hashtable records = new Hashtable();
    records.put(new Integer(101), new CommRecord(101, 1, 0));
    records.put(new Integer(301), new CommRecord(301, 0, 100)); // no profile: fix-com 1.00 is a percent
    Hashtable profiles = new Hashtable();
    profiles.put(new Integer(1), profile);
    assertTrue(RmsStorage.saveObject("commissions", records));
    assertTrue(RmsStorage.saveObject("commprofiles", profiles));
    // Both caches are cleared so the sessions below read the two tables just saved.
    PaymentSession.resetCommissions();
    CommRecord.cacheLoaded = false;
    Settings s = Settings.getInstance();
    for (int k = 0; k < 2; k++) {
      String id = k == 0 ? "101" : "301";
      // 101: its profile; 301: 1 %
      PaymentSession session = new PaymentSession(open(PROVIDER.replace("%", id)));
      // Starting the session shows its page as Navigator's current screen, which holds the
      // credited field.
      session.start(null, null);
      AmountInput paid = (AmountInput) StorageTest.field(session, "paidAmount");
      AmountInput credited = (AmountInput) StorageTest.field(session, "creditedAmount");
      assertTrue(((ItemListCanvas) Navigator.instance.current).items.contains(credited));
      assertEquals("P" + id, s.getString(82));
      // The new amount is written to Settings key 54 before the change is reported, because the
      // session reads it there.
      s.setLong(54, 100000);
      session.onItemChanged(paid);
      // For 1000.00 paid, profile 1 uses order 2 (20.00), leaving 980.00. The 1 % record leaves
      // 990.00.
      assertEquals(k == 0 ? 98000 : 99000, credited.amount.amount);
      assertEquals(k == 0 ? "20.00" : "10.00", s.getString(63));
      s.setLong(55, 100000);
      session.onItemChanged(credited);
      // For 1000.00 credited, the paid amount is 1000.00 / 0.98 = 1020.40 or 1000.00 / 0.99 =
      // 1010.10.
      assertEquals(k == 0 ? 102040 : 101010, paid.amount.amount);
      assertEquals(k == 0 ? "20.40" : "10.10", s.getString(63));
      s.setLong(55, 5000);
      session.onItemChanged(credited);
      // For 50.00 credited, order 1's fixed 3.00 gives 53.00, and 1 % gives 50.50.
      assertEquals(k == 0 ? 5300 : 5050, paid.amount.amount);
    }
  }

  /**
   * Reads the store's private lastAddTime and overwrites it unless value is 0, then returns the
   * old value. Passing 0 only peeks.
   */
  static long lastAdd(PaymentStore store, long value) throws Exception {
    Field f = PaymentStore.class.getDeclaredField("lastAddTime");
    f.setAccessible(true);
    long old = f.getLong(store);
    f.setLong(store, value == 0 ? old : value);
    return old;
  }

  @Test
  public void theStoreSpacesPaymentsKeepsItsSizeAndSortsByStatus() throws Exception {
    PaymentStore.reset();
    RmsStorage.saveObject("payments", new java.util.Vector());
    PaymentStore store = PaymentStore.getInstance();
    // Setting 158 is the store's capacity, here 3.
    Settings.getInstance().setObject(158, "3");
    PaymentBase a = new PaymentBase(1, 100, 0, null);
    assertTrue(store.addPayment(a));
    long now = System.currentTimeMillis();
    // Only 2 of the 3 seconds have passed, so the next add is refused.
    lastAdd(store, now - 2000); // string 415: 3 seconds
    assertFalse(store.addPayment(new PaymentBase(1, 200, 0, null)));
    assertTrue("a refused payment restarts the wait", lastAdd(store, 0) >= now);
    lastAdd(store, now - 4000);
    // Adding a payment already held returns true without a second copy.
    assertTrue(store.addPayment(a)); // the same payment again is not added twice
    assertEquals(1, store.payments.size());

    PaymentBase[] added = new PaymentBase[6];
    for (int i = 0; i < 6; i++) {
      added[i] = new PaymentBase(1, 1000 + i, 0, null);
      added[i].createdAt = 1000 + i;
      added[i].status = i;
      // Setting lastAddTime to 1 puts the previous add far in the past, so the spacing never
      // refuses these adds.
      lastAdd(store, 1);
      assertTrue(store.addPayment(added[i]));
    }
    // setting 158 keeps 3, newest first
    assertEquals(3, store.payments.size());
    // Six adds with a capacity of 3 keep added[5], added[4] and added[3], newest first.
    assertSame(added[5], store.payments.elementAt(0));
    assertSame(added[3], store.payments.elementAt(2));
    assertSame(added[4], store.findById(1004));
    assertNull(store.findById(1000));
    PaymentBase[] toSend = store.getUnsentPayments(); // statuses 4 and 3
    assertTrue(toSend.length == 2 && toSend[0] == added[4] && toSend[1] == added[3]);
    // None of the kept payments has status 1 until added[5] is given it.
    assertEquals(0, store.getPendingPayments().length);
    added[5].status = 1;
    assertSame(added[5], store.getPendingPayments()[0]);
    // 0 keeps all
    Settings.getInstance().setObject(158, "0");
    for (int i = 0; i < 3; i++) {
      lastAdd(store, 1);
      store.addPayment(added[i]);
    }
    // The three kept plus the three re-added, with no cap, make 6.
    assertEquals(6, store.payments.size());
    // saved as it goes
    assertEquals(6, ((java.util.Vector) RmsStorage.loadObject("payments")).size());
  }

  @Test
  public void aRequestGivenWhileTheLastReplyIsStillHandledGoesOutNext() throws Exception {
    // The one-shot server expects "<request/>" and answers with an empty body.
    ServerSocket server = JobTest.answerOnce("<request/>", "");
    // handling[0] marks that parsing has begun. handling[1] lets the parser finish.
    final boolean[] handling = new boolean[2];
    HttpClient client = new HttpClient();
    client.urls = new String[] {"localhost:" + server.getLocalPort() + "/xml"};
    client.setListener(new FetchListener() {
      // The listener holds the first reply's parse open until the test releases it.
      public boolean parseStream(InputStream in) {
        synchronized (handling) {
          handling[0] = true;
          handling.notifyAll();
          while (!handling[1]) {
            try {
              handling.wait();
            } catch (InterruptedException e) {
              return false;
            }
          }
        }
        return true;
      }

      public void onError(int code, Exception e) {
      }
    });
    client.send("<request/>".getBytes(), null);
    synchronized (handling) {
      while (!handling[0]) {
        handling.wait();
      }
    }
    // The second send happens while the first reply is still being handled.
    client.send("<request/>".getBytes(), null);
    synchronized (handling) {
      handling[1] = true;
      handling.notifyAll();
    }
    // The second request must open a new connection within 10 seconds. Otherwise accept throws a
    // timeout and the test fails.
    server.setSoTimeout(10000);
    server.accept().close();
    server.close();
  }

  @Test
  public void historyAndMessagesLogKeepTheirOrder() {
    Navigator n = new Navigator(Display.getDisplay(MIDletBridge.getCurrentMIDlet()));
    Form a = new Form("a"), b = new Form("b"), c = new Form("c"), d = new Form("d"), pass = new Form("p");
    n.replace(a);
    n.show(b);
    n.setCurrent(pass); // a passing screen is not in the history
    assertEquals(2, n.history.size());
    // Leaving a passing screen returns to the top of the history and leaves its size at 2.
    n.goBack();
    assertSame(b, n.current);
    assertEquals(2, n.history.size());
    n.goBack();
    assertSame(a, n.current);
    n.goBack(); // the root stays
    assertEquals("[" + a + "]", n.history.toString());
    n.show(b);
    n.show(c);
    // With c just shown, goBackIfChanged leaves c current.
    n.goBackIfChanged();
    assertSame(c, n.current);
    n.show(d);
    // popTo drops d and c, so the history is [a, b].
    n.popTo(b);
    assertSame(b, n.current);
    assertEquals(2, n.history.size());
    n.show(c);
    n.popToRoot();
    assertSame(a, n.current);
    assertEquals("[" + a + "]", n.history.toString());
    // showWithRoot makes c the only root under d.
    n.showWithRoot(c, d);
    assertSame(d, n.current);
    assertEquals("[" + c + ", " + d + "]", n.history.toString());
    n.replace(null);
    assertTrue(n.current == null && n.history.isEmpty());

    RecentList log = new RecentList(3);
    StatusMessage first = new StatusMessage(1, "one");
    log.touch(first);
    log.touch(new StatusMessage(2, "two"));
    log.touch(new StatusMessage(3, "three"));
    log.touch(new StatusMessage(1, "again")); // same kind: the held one, counted, moved first
    log.touch(new StatusMessage(4, "four")); // over capacity: the oldest goes
    // The order is the newest first, so kind 2, the oldest untouched entry, has gone.
    Enumeration e = log.elements();
    assertEquals(4, ((StatusMessage) e.nextElement()).kind);
    assertSame(first, e.nextElement());
    assertEquals(3, ((StatusMessage) e.nextElement()).kind);
    assertFalse(e.hasMoreElements());
    assertEquals(2, first.count);
  }
}
