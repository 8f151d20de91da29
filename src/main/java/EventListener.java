import java.util.Hashtable;

/**
 * Callbacks through which the rest of the program reports data, screens, alerts and busy state.
 */
public interface EventListener {

  boolean isCommandSupported(int commandId);

  boolean checkSetting(String property, int key);

  boolean isAllowed(long when, int i, int cmdType);
  void showMessage(String form, String message, String accountWithFormatting);
  void addRecord(CommRecord record);
  void addProfile(CommProfile profile);
  void addTransfer(PaymentSession transfer);
  void addAccount(PaymentResponse command);
  void addAccountWithFields(PaymentResponse command, Hashtable commands);
  void removeAccount(PaymentResponse command);
  
  void showScreen(int screen);
  void showTransaction(TransactionRecord record);
  void setBusy(boolean isBusy);

  void showAlert(int type, String text);
  void showTimedAlert(int type, long millis, String text);
  
  void addItem(Agent contactItem);
  void refreshAccount(PaymentResponse command);
  void refresh();
  void addProfileLink(CategoryNode node);

}
