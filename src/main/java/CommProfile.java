/*
 * Commission profile: an id plus CommPeriod rows taken from the profile-data children of a profile
 * element. The rows are sorted by Labels.sort and stored under tag 42 as one serialized Vector.
 * calcCommission returns the first period's non-negative fee, or 0 when none matches or no periods
 * are loaded.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class CommProfile implements Storable {
  public int id;
  private Vector periods;

  public CommProfile(XmlParser x) {
    periods = new Vector();
    id = x.getIntAttribute("id", -1);

    while (x.moreInside("profile")) {
      if (x.isStartTag("profile-data")) {
        CommPeriod period = new CommPeriod(x);
        periods.addElement(period);
      }
    }

    Labels.sort(periods);
  }

  public CommProfile() {
  }


  public static long calcFee(long amount, long percent, long fee) {
    // Example: amount 10000, percent 150 and fee 20 give 150 + 20 = 170.
    return (10 * (amount * percent / 10000L + fee) + 5) / 10;
  }

  public static long calcGross(long amount, long percent, long fee) {
    // Grosses the amount up so that taking the percent from the total leaves amount plus fee;
    // percent must stay below 10000. Example: amount 10000, percent 200, fee 0 gives 100000000 /
    // 9800 = 10204, minus 10000, which is 204.
    return (10 * ((amount + fee) * 10000L / (10000L - percent) - amount) + 5) /
        10;
  }

  public long calcCommission(long amount, boolean substract) {
    if (periods == null) return 0;
    CommPeriod.timeOfDay = TimeUtil.currentTimeMillis() % 86400000L;

    for (int i = 0; i < periods.size(); i++) {
      CommPeriod period = (CommPeriod) periods.elementAt(i);
      long fee = period.calcCommission(amount, substract);
      if (fee >= 0) return fee;
    }

    return 0;
  }

  //
  // Storable methods

  public void read(DataInputStream in) throws IOException {
    id = in.readInt();
    periods = (Vector) Serializer.readObject(in);
    System.out.println("read comm profile");
  }

  public int write(DataOutputStream out) throws IOException {
    if (out != null) {
      out.writeByte(42);
      out.writeInt(id);
    }
    int len = Serializer.writeObject(out, periods);
    final int size = 5 + len;
    System.out.println("save comm profile, " + size + " bytes");
    return size;
  }

  public String toString() {
    return "[" + id + " " + periods.toString() + "]";
  }

}
