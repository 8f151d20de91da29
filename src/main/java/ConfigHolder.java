/**
 * Holds a shared instance and an initialization flag.
 */
public final class ConfigHolder {

  static ConfigHolder instance;

  boolean initialized = false;

  ConfigHolder() {
  }
}
