import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Name, value and type triple; it writes and reads nothing when serialized.
 */
public final class FieldEntry implements Storable {

  public String name;

  public String value;

  /** The typed password; type holds its encoded sign once login has computed it. */
  public String rawType;

  public String type;

  public String error = null;

  public FieldEntry(String name, String value, String rawType) {
    this.name = name;
    this.value = value;
    this.rawType = rawType;
  }

  /**
   * Complete only when all three strings are present and non-empty.
   */
  public boolean isComplete() {
    return name != null && value != null && rawType != null && name.length() > 0 &&
        value.length() > 0 && rawType.length() > 0;
  }

  public void read(DataInputStream in) {
    ;
  }

  public int write(DataOutputStream out) {
    return 0;
  }

}
