/*
 * One row of a commission profile: a time window and an amount range within which percent plus
 * fixedFee applies, clamped to minFee and maxFee. CommProfile sets the shared static timeOfDay,
 * then asks its periods in turn until one returns something other than -1. Rows come from XML
 * attributes or from a stream under tag 41.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CommPeriod implements Storable, OrderedItem {
  /**
   * Milliseconds since midnight, set by CommProfile.calcCommission before any period is asked.
   */
  static long timeOfDay;

  private int order;
  long fromHour;
  long toHour;
  long fromAmount;
  long toAmount;
  long percent;
  long fixedFee;
  long minFee;
  long maxFee;

  public CommPeriod() {
  }

  
  public String toString() {
    return new StringBuffer().append("{").
        append(fromHour).append(" ").
        append(toHour).append(" ").
        append(fromAmount).append(" ").
        append(toAmount).append(" ").
        append(percent).append(" ").
        append(fixedFee).append(" ").
        append(minFee).append(" ").
        append(maxFee).append("}").toString();        
  }
  
  /**
   * Calculate commission for given amount.
   * @return commission, or -1 when this period does not apply
   */
  public long calcCommission(long amount, boolean substract) {
    long fee = -1;
    // A zero bound leaves that side open, and the other bounds are inclusive. For example,
    // fromAmount 1000 with toAmount 0 matches any amount from 1000 upward.
    if ((fromHour == 0 || timeOfDay - fromHour >= 0) &&
        (toHour == 0 || timeOfDay - toHour <= 0) &&
        (fromAmount == 0 || amount - fromAmount >= 0) &&
        (toAmount == 0 || amount - toAmount <= 0)) {
      
      fee = substract ? CommProfile.calcFee(amount, percent, fixedFee) : CommProfile.calcGross(amount, percent, fixedFee);
      // A zero min or max means no clamp; a fee of 30 with minFee 50 becomes 50.
      if (minFee != 0 && fee < minFee) fee = minFee;
      if (maxFee != 0 && fee > maxFee) fee = maxFee;  
    }
    return fee;
  }

  public CommPeriod(XmlParser x) {
    order = x.getIntAttribute("order", -1);
    fromHour = TimeUtil.parseHms(x.getAttributeValue("from-hour"), false);
    toHour = TimeUtil.parseHms(x.getAttributeValue("to-hour"), false);
    
    fromAmount = CurrencyFormat.parseAmount(x.getAttributeValue("from-amount"));
    toAmount = CurrencyFormat.parseAmount(x.getAttributeValue("to-amount"));
    // percent goes through parseAmount like the money fields, and CommProfile divides its product
    // with the amount by 10000.
    percent = CurrencyFormat.parseAmount(x.getAttributeValue("com-percent"));
    fixedFee = CurrencyFormat.parseAmount(x.getAttributeValue("com-fix"));
    minFee = CurrencyFormat.parseAmount(x.getAttributeValue("com-min"));
    maxFee = CurrencyFormat.parseAmount(x.getAttributeValue("com-max"));
  }

  //
  // Storable methods

  public void read(DataInputStream in) throws IOException {
    fromHour = in.readLong();
    toHour = in.readLong();
    fromAmount = in.readLong();
    toAmount = in.readLong();
    percent = in.readLong();
    fixedFee = in.readLong();
    minFee = in.readLong();
    maxFee = in.readLong();
  }

  /**
   * order is not part of the record, so a period read back from a stream reports order 0.
   */
  public int write(DataOutputStream out) throws IOException {
    if (out != null) {
      out.writeByte(41);
      out.writeLong(fromHour);
      out.writeLong(toHour);
      out.writeLong(fromAmount);
      out.writeLong(toAmount);
      out.writeLong(percent);
      out.writeLong(fixedFee);
      out.writeLong(minFee);
      out.writeLong(maxFee);
    }
    // tag byte and eight longs
    return 65;
  }

  //
  // OrderedItem methods

  public int getOrder() {
    return order;
  }

}
