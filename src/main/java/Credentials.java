import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Terminal, login and password of a registration; it writes and reads nothing when serialized.
 */
public final class Credentials implements Storable {

  public String terminal;

  public String login;

  /** The typed password; sign holds its encoded sign once login has computed it. */
  public String password;

  public String sign;

  public String error = null;

  public Credentials(String terminal, String login, String password) {
    this.terminal = terminal;
    this.login = login;
    this.password = password;
  }

  /**
   * Complete only when all three strings are present and non-empty.
   */
  public boolean isComplete() {
    return terminal != null && login != null && password != null && terminal.length() > 0 &&
        login.length() > 0 && password.length() > 0;
  }

  /**
   * Reads nothing, and write reports 0 bytes, so no field, the password included, is ever kept
   * through Storable.
   */
  public void read(DataInputStream in) {
    ;
  }

  public int write(DataOutputStream out) {
    return 0;
  }

}
