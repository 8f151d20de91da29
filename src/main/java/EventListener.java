/*
 * The reader calls the check methods with each result code, method result or async status and gets
 * a boolean back. Every other method hands over one parsed object or a set of values.
 */
import java.util.Hashtable;

/**
 * Callbacks through which the reader of a reply reports its results, data and end.
 */
public interface EventListener {

  boolean checkResult(int result);

  boolean checkMethodResult(String method, int result);

  boolean checkAsyncStatus(long quid, int status, int result);
  void setBalance(String balance, String overdraft, String treeBalance);
  void addCommission(CommRecord commission);
  void addProfile(CommProfile profile);
  void addProvider(PaymentSession provider);
  void offlinePaymentAdded(PaymentResponse payment);
  /**
   * extras carries additional fields as a Hashtable, which is the only use of that import.
   */
  void requisitesChecked(PaymentResponse payment, Hashtable extras);
  void paymentStatusRead(PaymentResponse payment);
  
  void setLastReceiptNumber(int number);
  void addTransaction(TransactionRecord record);
  void replyEnded(boolean pollPending);

  void addResultCode(int code, String text);
  void addNews(int id, long date, String text);
  
  void addAgent(Agent agent);
  void fundsTransferred(PaymentResponse payment);
  void paymentCancelled();
  void addGroup(CategoryNode group);

}
