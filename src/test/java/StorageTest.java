/*
 * Saves objects through RmsStorage, loads them back, and requires the same class and identical
 * Serializer bytes, so each stored type must read back every field it writes. The provider test
 * also checks the structure parsed from XML and kept through storage: pages and controls sorted by
 * orderId, unknown control types dropped, flags, masks, buttons and constant params. The second
 * test covers payments, list and commission types, boxed primitives, byte arrays, non-ASCII text,
 * null, overwriting a record and a record never written. field() reads private fields through the
 * class chain.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/** What is stored comes back as the same classes with the same fields (the tag tables agree). */
@RunWith(MidletRunner.class)
public class StorageTest {

  /**
   * The pages are written in the order 9, 1, 2, and the controls out of orderId order. The slider
   * control has a type the parser does not keep.
   */
  static final String PROVIDER = "<provider id=\"201\" grpId=\"4\" inn=\"77\" lName=\"CPC\" receiptName=\"CP\""
      + " sName=\"City Power\" supportPhone=\"8-800\" tag=\"utility\"><pages>"
      + "<page pageId=\"9\" orderId=\"9\" nextPage=\"1\" failPage=\"0\" useOnline=\"false\" title=\"Not found\">"
      + "<controls><control type=\"disp_button\" orderId=\"1\" altName=\"Again\" pageId=\"1\"/></controls></page>"
      + "<page pageId=\"1\" orderId=\"1\" nextPage=\"0\" failPage=\"9\" useOnline=\"true\" title=\"Contract\"><controls>"
      + "<control type=\"text_input\" orderId=\"2\" name=\"account\" header=\"Contract\" footer=\"6 digits\""
      + " mask=\"&lt;d{6}&gt;\" strip=\"true\"/>"
      + "<control type=\"disp_input\" orderId=\"1\" header=\"Customer\" disp_name=\"fio\" disp_type=\"receipt\"/>"
      + "<control type=\"slider\" orderId=\"3\"/></controls></page>"
      + "<page pageId=\"2\" orderId=\"2\" nextPage=\"-1\" title=\"Bills\"><controls>"
      + "<control type=\"disp_combobox\" orderId=\"1\" header=\"Bills\" disp_name=\"bills\" group_id=\"1\"/>"
      + "<control type=\"button\" orderId=\"2\" altName=\"Continue\" pageId=\"3\" visible=\"false\">"
      + "<param name=\"step\" value=\"bill\"/></control>"
      + "<control type=\"text_input\" orderId=\"3\" name=\"phone\" mask=\"&lt;d{0,10}&gt;\" disp_type=\"extra private\"/>"
      + "</controls></page></pages><constParams><param name=\"receiptFooter\" value=\"Thanks\"/></constParams></provider>";

  static byte[] bytes(Object o) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    Serializer.writeObject(new DataOutputStream(b), o);
    return b.toByteArray();
  }

  /**
   * Each byte maps to one char in ISO-8859-1, so comparing the two strings compares the serialized
   * bytes exactly.
   */
  static Object roundTrip(String store, Object o) throws Exception {
    assertTrue(RmsStorage.saveObject(store, o));
    Object back = RmsStorage.loadObject(store);
    assertNotNull(back);
    assertSame(o.getClass(), back.getClass());
    assertEquals(new String(bytes(o), "ISO-8859-1"), new String(bytes(back), "ISO-8859-1"));
    return back;
  }

  /**
   * Compares only the element classes, position by position. A null must be matched by a null.
   */
  static void sameClasses(Vector a, Vector b) {
    assertEquals(a.size(), b.size());
    for (int i = 0; i < a.size(); i++) {
      Object x = a.elementAt(i), y = b.elementAt(i);
      assertSame(x == null ? null : x.getClass(), y == null ? null : y.getClass());
    }
  }

  @Test
  public void aStoredProviderComesBackWithItsPagesAndControls() throws Exception {
    PaymentSession parsed = new PaymentSession(RulesTest.open(PROVIDER));
    PaymentSession loaded = (PaymentSession) roundTrip("pui201", parsed);
    assertEquals("City Power", loaded.getShortName());
    Vector pages = (Vector) field(loaded, "pages");
    Vector parsedPages = (Vector) field(parsed, "pages");
    sameClasses(parsedPages, pages);
    assertEquals(3, pages.size());
    int[] ids = {1, 2, 9};
    for (int i = 0; i < 3; i++) {
      Page page = (Page) pages.elementAt(i);
      assertEquals(ids[i], page.pageId); // sorted by orderId
      sameClasses(((Page) parsedPages.elementAt(i)).controls, page.controls);
    }
    Page first = (Page) pages.elementAt(0);
    assertEquals(9, first.failPage);
    assertTrue(first.useOnline);
    assertEquals(0, first.getNextPage());
    assertEquals(2, first.controls.size()); // the unknown type is dropped
    // The disp_input has orderId 1, so it comes first even though the XML writes it second.
    assertTrue(first.controls.elementAt(0) instanceof DispNameControl);
    MaskedInputControl account = (MaskedInputControl) first.controls.elementAt(1);
    assertTrue(account.strip);
    // The XML entities are decoded, so the mask is stored as written between the angle brackets.
    assertEquals("<d{6}>", field(account, "mask"));
    Page bills = (Page) pages.elementAt(1);
    assertEquals(-1, bills.getNextPage());
    assertTrue(bills.controls.elementAt(0) instanceof ComboBoxControl);
    assertEquals("bills", field(bills.controls.elementAt(0), "displayName"));
    ButtonControl button = (ButtonControl) bills.controls.elementAt(1);
    assertFalse(button.isActive()); // visible="false"
    assertEquals(3, button.pageId);
    assertEquals("bill", button.params.get("step"));
    Control phone = (Control) bills.controls.elementAt(2);
    // The "private" display type makes the control inactive. The "extra" type sets bit 2 of flags.
    assertFalse(phone.isActive()); // private
    assertEquals(2, phone.flags & 2); // extra
    ButtonControl again = (ButtonControl) ((Page) pages.elementAt(2)).controls.elementAt(0);
    assertTrue(again instanceof DispButtonControl);
    assertEquals(1, again.pageId);
    // constParams end up in the session's params table.
    assertEquals("Thanks", ((java.util.Hashtable) field(loaded, "params")).get("receiptFooter"));
  }

  @Test
  public void storedPaymentsListsAndProfilesComeBack() throws Exception {
    PaymentRequest request = new PaymentRequest(201);
    request.setAmounts(102040, 100000);
    request.accountNumber = "100200";
    request.recipientName = "100200";
    request.status = 1;
    PaymentBase transfer = new PaymentBase(1002, -5000, 0, null);
    Vector payments = new Vector();
    payments.addElement(request);
    payments.addElement(transfer);
    Vector back = (Vector) roundTrip("payments", payments);
    sameClasses(payments, back);
    PaymentRequest r = (PaymentRequest) back.elementAt(0);
    // The amounts come back in setAmounts order: 102040 as the amount value and 100000 as the
    // amount, with status 1.
    assertEquals("102040 100000 1", r.getAmountValue() + " " + r.getAmount() + " " + r.getStatus());

    Vector lists = new Vector();
    lists.addElement(new Agent(1001, "Kiosk"));
    CategoryNode group = new CategoryNode(RulesTest.open("<group id=\"4\" name=\"Power\" orderId=\"1\" parentId=\"3\"/>"));
    lists.addElement(group);
    lists.addElement(group.link);
    lists.addElement(new CommRecord(301, 0, 100));
    lists.addElement(new CommProfile(RulesTest.open(RulesTest.PROFILE)));
    // Boxed primitives, the serializer's TRUE constant, a byte array, a Cyrillic char, a string
    // with a non-breaking space and a null each need their own tag to come back as the same class.
    lists.addElement(new Integer(-7));
    lists.addElement(new Long(1L << 40));
    lists.addElement(Serializer.TRUE);
    lists.addElement(new byte[] {1, 2, 3});
    lists.addElement(new Short((short) -2));
    lists.addElement(new Character('\u0436'));
    lists.addElement(new Byte((byte) -3));
    lists.addElement("\u0436\u00a0RUB");
    lists.addElement(null);
    back = (Vector) roundTrip("lists", lists);
    sameClasses(lists, back);
    // The group's parentId 3 comes back as its link's groupId.
    assertEquals(3, ((MenuLink) back.elementAt(2)).groupId);
    // The loaded profile still computes: 100.00 falls in order 1, so the commission is 3.00.
    assertEquals(300, ((CommProfile) back.elementAt(4)).calcCommission(10000, true));

    // a second save replaces the first; a store never written gives null
    assertTrue(RmsStorage.saveObject("lists", "second"));
    assertEquals("second", RmsStorage.loadObject("lists"));
    assertNull(RmsStorage.loadObject("never"));
  }

  /**
   * Walks up the superclasses until a class declares the name. If none does, getSuperclass reaches
   * null and the loop ends with a NullPointerException.
   */
  static Object field(Object o, String name) throws Exception {
    Class c = o.getClass();
    while (true) {
      try {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
        c = c.getSuperclass();
      }
    }
  }
}
