/*
 * Singleton payment history: a Vector loaded from the RMS record "payments" on the first
 * getInstance and written back by save. addPayment throttles, trims and puts each new payment at
 * index 0, so the list runs newest first, then saves at once. Status queries copy their matches
 * into arrays, and reset empties and drops the instance so the next getInstance reloads.
 * SerialFactory maps tag 48 back to this same instance.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class PaymentStore implements Storable {

  private int intervalMillis;
  private long lastAddTime = 0;
  public Vector payments; // the storable object

  private PaymentStore() {
    // The StringTable value is in seconds; multiplying by 1000 gives milliseconds to compare with
    // currentTimeMillis.
    intervalMillis = StringTable.getIntById(415, 3) * 1000;
  }
  
  private static PaymentStore instance;

  public static PaymentStore getInstance() {
    if (instance == null) {
      instance = new PaymentStore();
      instance.payments = (Vector) RmsStorage.loadObject("payments");
      if (instance.payments == null)
        instance.payments = new Vector();
    }
    return instance;
  }
  
  public static void reset() {
    if (instance != null) {
      // Clearing the old Vector also empties it for anyone still holding a reference to it.
      instance.payments.removeAllElements();
    }
    instance = null;
  }

  public static void save() {
    RmsStorage.saveObject("payments", getInstance().payments);
  }

  public boolean addPayment(PaymentBase transfer) {
    
    if (System.currentTimeMillis() - lastAddTime < intervalMillis) {
      // A refused call still moves lastAddTime, so the window restarts. With 3000 ms, adds at 0,
      // 2000, 4000 and 7500 are accepted, refused, refused and accepted.
      lastAddTime = System.currentTimeMillis();
      return false;
    } else {
      lastAddTime = System.currentTimeMillis();
    }

    // count payment requests
    if (transfer instanceof PaymentRequest) {
      PaymentRequest.counter++;
      Settings.getInstance().setInt(1021, PaymentRequest.counter);
      Settings.save();
    }

    // limits the history to the stored size; zero or negative keeps everything
    int max = Settings.getInstance().getStoredInt(158, -1) - 1;
    // Trimming to one below the limit leaves room for the new entry, and the oldest entries are
    // removed first from the end. A limit of 10 keeps 9, then adds 1.
    if (max >= 0) {
      while (payments.size() > max) {
        payments.removeElementAt(payments.size() - 1);
      }
    }

    // An equal payment already present is not added again, yet the store is still saved and true
    // is returned.
    if (!payments.contains(transfer)) {
      if (payments.size() == 0)
        payments.addElement(transfer);
      else
        payments.insertElementAt(transfer, 0);
    }
    save();

    return true;
  }

  public PaymentBase findById(long createdAt) {
    for (int i = 0; i < payments.size(); i++) {
      final PaymentBase record = (PaymentBase) payments.elementAt(i);
      if (record.getCreatedAt() == createdAt) {
        return record;
      }
    }
    return null;    
  }

  public PaymentBase[] getUnsentPayments() {
    Vector vector = new Vector();
    for (int i = 0; i < payments.size(); i++) {
      PaymentBase t = (PaymentBase) payments.elementAt(i);
      // Statuses 4 and 3 (not sent, retrying) count as unsent and 1 (processing) as pending; other
      // statuses fall in neither list.
      if (t.getStatus() == 4 || t.getStatus() == 3) {
        vector.addElement(t);
      }
    }
    return PaymentStore.toArray(vector);
  }

  public PaymentBase[] getPendingPayments() {
    Vector vector = new Vector();
    for (int i = 0; i < payments.size(); i++) {
      PaymentBase t = (PaymentBase) payments.elementAt(i);
      if (t.getStatus() == 1) {
        vector.addElement(t);
      }
    }
    return PaymentStore.toArray(vector);
  }
  
  public static PaymentBase[] toArray(Vector payments) {
    PaymentBase[] paymentArray = new PaymentBase[payments.size()];
    payments.copyInto(paymentArray);
    return paymentArray;
  }
  
  //
  // Storable methods

  public void read(DataInputStream in) throws IOException {
    payments = (Vector) Serializer.readObject(in);
  }

  public int write(DataOutputStream out) throws IOException {
    if (out != null)
      out.writeByte(48);
    return 1 + Serializer.writeObject(out, payments);
  }

}
