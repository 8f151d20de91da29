import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, through the MIDlet's own startApp and pauseApp, and Exit (5). */
public class StartTest extends JobTest {

  @Test
  public void startsAtRegistrationThenAtHomeOrThePinCheckAndExits() throws Exception {
    // A fresh run with no registration opens the registration form.
    assertTrue(current() instanceof RegisterForm);
    register();

    // paused and resumed: released and initialised again; registered, so at home
    midlet.pauseApp();
    assertNull(current());
    midlet.startApp();
    assertTrue(current() instanceof CommandMenu);
    // The home menu is the only screen in the history.
    assertEquals(1, Navigator.instance.history.size());
    assertEquals(TERMINAL, Session.terminalId);

    // with a PIN set, the start asks for it
    Settings.getInstance().setObject(29, "4321");
    Settings.getInstance().setBoolean(1003, true);
    midlet.pauseApp();
    midlet.startApp();
    assertTrue(current() instanceof PasswordDialog);
    enter(inputAfter(29), "4321");
    leftSoftKey();
    assertTrue(current() instanceof CommandMenu);

    // the home menu's last row offers Exit on its right soft key
    for (int i = 0; i < screen().items.size(); i++) {
      press(Canvas.DOWN);
    }
    rightSoftKey();
    assertNull(current());
    // After Exit, the bridge no longer reports this MIDlet as current.
    assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
  }
}
