/*
 * A payment to a service provider. It adds to the base record the paid amount (amountFrom) next to
 * the credited amount kept in the base field, a service id, an account, a recipient name, a
 * receipt number and a table of extra parameters. Its toXml nests from, to, receipt and extras
 * elements and can hide both amounts behind a fixed value. write and read use their own layout
 * behind type byte 47.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class PaymentRequest extends PaymentBase implements Storable {
    /**
     * Copied into receiptId when a request is built for a service.
     */
    public static int counter;
    private int fromCurrency;
    private long amountFrom;
    private int toCurrency;
    public int serviceId;
    public String accountNumber;
    private long receiptId;
    public String recipientName;
    public boolean useLimits;
    public Hashtable extras = new Hashtable();

    /**
     * Reports the paid amount rather than the credited one kept in the base field.
     */
    public final long getAmountValue() {
        return this.amountFrom;
    }

    public PaymentRequest() {
    }

    public PaymentRequest(int serviceId) {
        this();
        this.receiptId = counter;
        this.toCurrency = 643;
        this.fromCurrency = 643;
        this.serviceId = serviceId;
    }

    /**
     * PaymentSession passes the paid total first and the credited amount second, so the difference
     * between them is the commission.
     */
    public final void setAmounts(long amountFrom, long amountTo) {
        this.amountFrom = amountFrom;
        this.amount = amountTo;
    }

    public final void addExtras(Hashtable hashtable) {
        PaymentSession.copyInto(this.extras, hashtable);
    }

    /**
     * Sets status 5 directly. From then on only a reply with status 3 can change it through
     * applyResponse.
     */
    public final void markCancelled() {
        this.status = 5;
        super.result = 0;
    }

    public final XmlElement toXml(boolean masked) {
        XmlElement payment;
        (payment = new XmlElement("payment")).setNumericAttribute("id", super.createdAt);
        if (this.comment != null && this.comment.length() > 0) {
            payment.setAttribute("comment", this.comment);
        }
        XmlElement from;
        (from = payment.createChild("from")).setNumericAttribute("currency", this.fromCurrency);
        // With masked set, both amounts go out as the literal 10.00, while the account and the
        // other fields keep their real values.
        if (masked) {
            from.setAttribute("amount", "10.00");
        } else {
            from.setAttribute("amount", CurrencyFormat.formatDecimal(this.amountFrom));
        }
        XmlElement to;
        (to = payment.createChild("to")).setNumericAttribute("currency", this.toCurrency);
        to.setNumericAttribute("service", this.serviceId);
        if (masked) {
            to.setAttribute("amount", "10.00");
        } else {
            to.setAttribute("amount", CurrencyFormat.formatDecimal(super.amount));
        }
        to.setAttribute("account", this.accountNumber);
        XmlElement receipt;
        (receipt = payment.createChild("receipt")).setNumericAttribute("id", this.receiptId);
        receipt.setAttribute("date", TimeUtil.formatTimestamp(super.createdAt));
        if (this.extras != null && this.extras.size() > 0) {
            XmlElement extrasElement = payment.createChild("extras");
            // Keys and values are walked in step, which depends on both enumerations of the same
            // unchanged table going in one order. A key such as _extra_color is written as color
            // once its seven-character prefix is dropped.
            Enumeration keys = this.extras.keys();
            Enumeration values = this.extras.elements();
            while (keys.hasMoreElements()) {
                String key;
                if ((key = (String) keys.nextElement()).startsWith("_extra_")) {
                    key = key.substring(7);
                }
                extrasElement.setAttribute(key, (String) values.nextElement());
            }
        }
        return payment;
    }

    public final boolean isCancelable() {
        return true;
    }

    public final int write(DataOutputStream stream) throws IOException {
        if (stream != null) {
            // 61 counts the type byte, five longs and five ints (1 + 40 + 20). agentId, the base
            // currency code, useLimits and extras are not part of this layout.
            stream.writeByte(47);
            stream.writeLong(super.createdAt);
            stream.writeLong(super.date);
            stream.writeLong(super.amount);
            stream.writeLong(this.amountFrom);
            stream.writeLong(this.receiptId);
            stream.writeInt(this.serviceId);
            stream.writeInt(this.status);
            stream.writeInt(super.result);
            stream.writeInt(this.fromCurrency);
            stream.writeInt(this.toCurrency);
        }
        return 61 + Serializer.writeObject(stream, this.accountNumber) + Serializer.writeObject(stream, this.recipientName) + Serializer.writeObject(stream, this.comment);
    }

    public final void read(DataInputStream stream) throws IOException {
        // As in the base class, the type byte 47 is left for the caller to consume before this
        // call.
        super.createdAt = stream.readLong();
        super.date = stream.readLong();
        super.amount = stream.readLong();
        this.amountFrom = stream.readLong();
        this.receiptId = stream.readLong();
        this.serviceId = stream.readInt();
        this.status = stream.readInt();
        super.result = stream.readInt();
        this.fromCurrency = stream.readInt();
        this.toCurrency = stream.readInt();
        this.accountNumber = Serializer.readString(stream);
        this.recipientName = Serializer.readString(stream);
        this.comment = Serializer.readString(stream);
    }
}
