/*
 * Checks the provider update that Settings row 14 starts, then the records it leaves in
 * RmsStorage: "puilist", one "pui" record per provider id, "groups", "commissions" and
 * "commprofiles". Labels resolves a server result code from what was stored. The second test
 * starts the same update from the empty provider list (row 25) and sees the list filled afterward.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** Updating the provider list (Settings → 14), the async getUIProviders job polled till done. */
public class ProvidersTest extends JobTest {

  @Test
  public void updateStoresProvidersGroupsCommissionsAndResultCodes() throws Exception {
    register();
    choose(4);
    choose(14);
    waitForReply();
    assertEquals(s(48) + "\n", texts());

    // Each MenuLink is appended as its id, a space, its title and a semicolon, so a single string
    // checks both the order and the content.
    Vector list = (Vector) RmsStorage.loadObject("puilist");
    StringBuffer names = new StringBuffer();
    for (int i = 0; i < list.size(); i++) {
      MenuLink p = (MenuLink) list.elementAt(i);
      names.append(p.getId()).append(' ').append(p.title).append(';');
    }
    assertEquals("101 MobiTel;201 City Power;301 HomeNet Internet;", names.toString());
    PaymentSession cityPower = (PaymentSession) RmsStorage.loadObject("pui201");
    assertEquals(201, cityPower.getProviderId());
    assertEquals("City Power", cityPower.getShortName());

    assertEquals(4, ((Vector) RmsStorage.loadObject("groups")).size());
    Hashtable commissions = (Hashtable) RmsStorage.loadObject("commissions");
    assertEquals(1, ((CommRecord) commissions.get(new Integer(101))).profileId);
    assertEquals(100, ((CommRecord) commissions.get(new Integer(301))).percent);
    // profile 1 takes 2 % of the amount paid: 2.00 of 100.00
    Hashtable profiles = (Hashtable) RmsStorage.loadObject("commprofiles");
    // Profile 1 on 10000 minor units (100.00) paid gives 200, that is 2.00.
    assertEquals(200, ((CommProfile) profiles.get(new Integer(1))).calcCommission(10000, true));
    assertEquals("Insufficient funds on the agent balance", Labels.errorText(220));

    // the message's Back returns to Settings
    rightSoftKey();
    // Row 14 being present shows the screen is Settings again.
    assertNotNull(row(14));
  }

  @Test
  public void anEmptyListOffersTheUpdate() throws Exception {
    register();
    choose(1);
    waitForText(s(57));
    choose(25);
    waitForReply();
    assertEquals(s(48) + "\n", texts());
    rightSoftKey();
    choose(1);
    waitForText("HomeNet Internet");
  }
}
