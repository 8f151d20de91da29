import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * Runs a test class inside MicroEmulator, as the program runs: the MIDlet is started headless from
 * the built descriptor, and the test class is loaded by the MIDlet's own class loader, so it calls
 * the same instrumented classes (resources through the MIDlet's jar path, RMS in memory).
 */
public class MidletRunner extends BlockJUnit4ClassRunner {

  /**
   * These names are loaded by the runner's loader, never by the MIDlet's.
   */
  private static final String[] SHARED = {"org.junit.Test", "org.junit.Before", "org.junit.After",
      "org.junit.Assert", "org.junit.runner.RunWith", "org.microemu.MIDletBridge", "MidletRunner"};

  /**
   * Set once and kept for every test class, so the emulator starts a single time per JVM.
   */
  private static MIDletClassLoader midletLoader;

  public MidletRunner(Class<?> test) throws InitializationError {
    super(load(test));
  }

  /**
   * Synchronized so that runners built together cannot start the emulator twice.
   */
  private static synchronized Class<?> load(Class<?> test) throws InitializationError {
    try {
      if (midletLoader == null) {
        Headless.main(new String[] {"--propertiesjad", System.getProperty("jad"),
            "--appclassloader", "delegating", "--appclasspath", System.getProperty("classes"),
            "--appclasspath", System.getProperty("testClasses"), "main"});
        // what every MIDP 2.0 phone defines; the headless start leaves them unset
        MIDletSystemProperties.setProperty("microedition.configuration", "CLDC-1.1");
        MIDletSystemProperties.setProperty("microedition.profiles", "MIDP-2.0");
        MIDlet midlet;
        // The MIDlet may not be current yet when Headless.main returns, so this polls every 20 ms.
        // There is no timeout: a start that never comes hangs here.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null) {
          Thread.sleep(20);
        }
        midletLoader = (MIDletClassLoader) midlet.getClass().getClassLoader();
        // These stay the runner's: JUnit's own types, or it finds no tests, and the emulator's state.
        for (int i = 0; i < SHARED.length; i++) {
          midletLoader.disableClassPreporcessing(SHARED[i]);
        }
      }
      // Loaded by the MIDlet's loader, the test class sees the MIDlet's classes, not the runner's
      // copies.
      return midletLoader.loadClass(test.getName());
    } catch (Exception e) {
      throw new InitializationError(e);
    }
  }
}
