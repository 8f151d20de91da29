import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Name, value and type triple; it writes and reads nothing when serialized.
 */
public final class FieldEntry implements Storable {

  public String name;

  public String value;

  public String type;

  public String error = null;

  public FieldEntry(String name, String value, String type) {
    this.name = name;
    this.value = value;
    this.type = type;
  }

  /**
   * Complete only when all three strings are present and non-empty.
   */
  public boolean isComplete() {
    return name != null && value != null && type != null && name.length() > 0 &&
        value.length() > 0 && type.length() > 0;
  }

  public void read(DataInputStream in) {
    ;
  }

  public int write(DataOutputStream out) {
    return 0;
  }

}
