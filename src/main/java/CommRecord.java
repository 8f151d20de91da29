import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A provider's commission: its profile, or a percent without one; a fixed-size record serialized
 * under tag 40.
 */
public final class CommRecord implements Storable {
  public int providerId;
  public int profileId;
  public long percent;
  public CommProfile profile;
  public static Hashtable cache;
  public static boolean cacheLoaded;
  public boolean profileLoaded = false;

  public CommRecord() {
  }
  
  public CommRecord(int providerId, int profileId, long percent) {
    this();
    this.providerId = providerId;
    this.profileId = profileId;
    this.percent = percent;
  }

  public void read(DataInputStream in) throws IOException {
    providerId = in.readInt();
    profileId = in.readInt();
    percent = in.readLong();
  }

  public int write(DataOutputStream out) throws IOException {
    if (out != null) {
      out.writeByte(40);
      out.writeInt(providerId);
      out.writeInt(profileId);
      out.writeLong(percent);
    }
    // tag byte, two ints and a long
    return 17;
  }

}
