import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/** Registering the terminal from the start form (23 → 24), the server checking the sign. */
public class RegisterTest extends JobTest {

  @Test
  public void registersWithTheServerAndStoresTheMd5Sign() throws Exception {
    register(TERMINAL, LOGIN, PASSWORD);
    waitForReply();
    assertTrue(current() + "\n" + texts(), current() instanceof PasswordDialog);
    assertTrue(Settings.getInstance().getBoolean(1002, false));
    // The MD5 sign is stored as 32 hex digits under 1001, and the terminal under 1009.
    assertEquals("62cc2d8b4bf2d8728120d052163a77df", Settings.getInstance().getString(1001));
    assertEquals(TERMINAL, Settings.getInstance().getString(1009));
    // the PIN dialog after registration offers Continue, which leaves it for home
    rightSoftKey();
    assertTrue(current() instanceof CommandMenu);
  }

  @Test
  public void anEmptyFieldIsNotSent() throws Exception {
    register(TERMINAL, LOGIN, "");
    // An empty password is caught before sending: message 26 is shown and nothing is registered.
    assertTrue(texts().indexOf(s(26)) >= 0);
    assertFalse(Settings.getInstance().getBoolean(1002, false));
  }

  @Test
  public void wrongCredentialsAreRefused() throws Exception {
    register(TERMINAL, LOGIN, "wrong");
    waitForReply();
    assertFalse(Settings.getInstance().getBoolean(1002, false));
    assertTrue(texts(), texts().indexOf(s(93)) >= 0);
    // the refusal ends the login: a later reply is not taken for its outcome
    Field requests = AppController.class.getDeclaredField("requests");
    requests.setAccessible(true);
    ((RequestController) requests.get(app)).parseStream(new ByteArrayInputStream(
        "<response result=\"0\"><getBalance result=\"0\"><balance>1.00</balance></getBalance></response>".getBytes("UTF-8")));
    // The late reply must leave the terminal unregistered.
    assertFalse(Settings.getInstance().getBoolean(1002, false));
  }
}
