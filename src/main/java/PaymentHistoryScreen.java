/**
 * Lists stored payments grouped under one label per calendar day.
 */
public final class PaymentHistoryScreen extends ItemListCanvas {

  private long latestDate;
  /**
   * Static, so the last constructed screen sets the separator every instance returns.
   */
  private static String countSeparator;

  public PaymentHistoryScreen(SelectionListener listener) {
    super(listener);
    latestDate = 0;
    countSeparator = new StringBuffer(" ").append(
        StringTable.getStringById(161)).append(" ").toString();
    header = new Bar(StringTable.getStringById(22));
    super.setFooter(Labels.commandBar(listener));
    
    PaymentStore store = PaymentStore.getInstance();
    PaymentBase[] payments = PaymentStore.toArray(store.payments);
    
    Labels day = null;
    for (int i = 0; i < payments.length; i++) {
      PaymentBase payment = payments[i];
      long timestamp = payment.getDate();
      long roundDate = TimeUtil.startOfDay(timestamp);
      // Starts a new group for the first payment and when the day changes, so the grouping
      // depends on the store being ordered by date.
      boolean newPeriod = (day == null || roundDate != latestDate);
      if (newPeriod) latestDate = roundDate;
      
      if (newPeriod) {
        if (day != null) day.fillSummary(this);
        day = new Labels(TimeUtil.startOfDay(timestamp));
      }
      day.accumulate(payment);
    }
    
    if (day != null) day.fillSummary(this);
  }

  static String getCountSeparator() {
    return countSeparator;
  }

}
