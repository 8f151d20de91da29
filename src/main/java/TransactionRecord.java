/**
 * Transaction parsed from one XML element's attributes and shown as a detail screen. buildScreen
 * adds label/value rows in a fixed order, keyed by string ids, plus an error row only for a
 * non-zero code.
 */
public final class TransactionRecord {

  private long id;
  private long uid;

  public int toPrvId;
  public String toAccount;
  public long fromAmount;
  private long toAmount;

  private long txnDate;
  private int trmId;
  private int status;
  private int errorCode;

  public TransactionRecord(XmlParser x) {
    id = x.getLongAttribute("id", -1);
    uid = x.getLongAttribute("uid", -1);
    toPrvId = x.getIntAttribute("to-prv-id", -1);
    toAccount = x.getAttributeValue("to-account");

    fromAmount = CurrencyFormat.parseAmount(x.getAttributeValue("from-amount"));
    toAmount = CurrencyFormat.parseAmount(x.getAttributeValue("to-amount"));
    txnDate = TimeUtil.parseTimestamp(x.getAttributeValue("txn-date"));
    trmId = x.getIntAttribute("trm-id", -1);
    // Missing ids and error-code default to -1 and status to 0, so a record without error-code
    // still shows an error row.
    status = x.getIntAttribute("status", 0);
    errorCode = x.getIntAttribute("error-code", -1);
  }

  public ItemListCanvas buildScreen(SelectionListener listener) {
    ItemListCanvas results = new ItemListCanvas(listener);

    LabelValueItem.addText(results, 82,
                      Labels.providerName(toPrvId));
    LabelValueItem.addText(results, 59, toAccount);
    // Each amount is grouped and followed by string 175.
    LabelValueItem.addText(results, 54, CurrencyFormat.formatGrouped(fromAmount) + StringTable.getStringById(175));
    LabelValueItem.addText(results, 55,  CurrencyFormat.formatGrouped(toAmount) + StringTable.getStringById(175));
    // The status text is string 97 + status: status 0 reads id 97, status 3 reads id 100.
    LabelValueItem.addText(results, 69, StringTable.getStringById(97 + status));
    LabelValueItem.addText(results, 90,
                      TimeUtil.formatDateTime(txnDate));

    if (errorCode != 0) {
      // Example: code 12 shows as "[12]: " followed by Labels.errorText(12).
      LabelValueItem.addText(results, 74, "[" + errorCode +
                        "]: " +
                        Labels.errorText(errorCode));
    }

    LabelValueItem.addText(results, 19,
                      String.valueOf(trmId));
    LabelValueItem.addText(results, 67, String.valueOf(uid));
    LabelValueItem.addText(results, 89,
                      String.valueOf(id));

    results.header = new Bar(StringTable.getStringById(22));
    results.setFooter(Labels.commandBar(listener));
    return results;
  }


}
