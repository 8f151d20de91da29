import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Fixed-size record serialized under tag 40.
 */
public final class CommRecord implements Storable {
  public int kind;
  public int index;
  public long timestamp;
  public CommProfile profile;
  public static Hashtable cache;
  public static boolean cacheLoaded;
  public boolean dirty = false;

  public CommRecord() {
  }
  
  public CommRecord(int kind, int index, long timestamp) {
    this();
    this.kind = kind;
    this.index = index;
    this.timestamp = timestamp;
  }

  public void read(DataInputStream in) throws IOException {
    kind = in.readInt();
    index = in.readInt();
    timestamp = in.readLong();
  }

  public int write(DataOutputStream out) throws IOException {
    if (out != null) {
      out.writeByte(40);
      out.writeInt(kind);
      out.writeInt(index);
      out.writeLong(timestamp);
    }
    // tag byte, two ints and a long
    return 17;
  }

}
