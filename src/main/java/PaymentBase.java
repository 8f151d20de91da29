/*
 * Holds one payment record: an agent, a signed amount, a currency code, a comment, a status and
 * result, a creation time and a status date. applyResponse lets a server reply overwrite status,
 * result and date only for certain status pairs. toXml describes the record as a payment element.
 * write and read move the same fields through a binary layout that starts with a type byte.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PaymentBase implements Storable {
    protected int status;
    protected int result;
    protected long date = TimeUtil.localTimeMillis();
    /**
     * createdAt also serves as the payment id in toXml and toIdXml, while date is replaced by each
     * accepted reply.
     */
    protected long createdAt = System.currentTimeMillis();
    public int agentId;
    protected long amount;
    private int currencyCode;
    protected String comment;

    public final long getDate() {
        return this.date;
    }

    public final void applyResponse(PaymentResponse response) {
        // A reply is taken when this status is 1 and the reply's is 0 to 3, when this status is 4
        // or 3, when this status is 2 and the reply's is 5, or whenever the reply's status is 3;
        // anything else is ignored, so a payment at 2 keeps 2 on a reply of 1.
        if ((this.status == 1 && (response.status == 2 || response.status == 0 || response.status == 3)) 
            || this.status == 4
            || (this.status == 1 && response.status == 1)
            || (this.status == 2 && response.status == 5)
            || (this.status == 3)
            || (response.status == 3)) {
            this.status = response.status;
            this.result = response.result;
            this.date = response.date;
        }
    }

    public final long getAmount() {
        return this.amount;
    }

    public long getAmountValue() {
        return this.amount;
    }

    public final int getStatus() {
        return this.status;
    }

    public final int getResult() {
        return this.result;
    }

    public final long getCreatedAt() {
        return this.createdAt;
    }

    public final String getComment() {
        return this.comment;
    }

    public PaymentBase() {
        // Status 4 lets applyResponse accept whatever the first reply brings.
        this.status = 4;
    }

    public PaymentBase(int agentId, long amount, int kind, String note) {
        this();
        this.agentId = agentId;
        this.amount = amount;
        this.currencyCode = 643;
        this.comment = note;
    }

    public XmlElement toXml(boolean masked) {
        XmlElement payment;
        (payment = new XmlElement("payment")).setNumericAttribute("id", this.createdAt).setNumericAttribute("agent", this.agentId).setNumericAttribute("currency", this.currencyCode);
        if (this.comment != null && this.comment.length() > 0) {
            payment.setAttribute("comment", this.comment);
        }
        // A positive amount is written as enroll. Zero or a negative amount is written as charge
        // with the sign dropped, so -500 is formatted from 500.
        if (this.amount > 0L) {
            payment.setAttribute("enroll", CurrencyFormat.formatDecimal(this.amount));
        } else {
            payment.setAttribute("charge", CurrencyFormat.formatDecimal(-this.amount));
        }
        return payment;
    }

    public final XmlElement toIdXml() {
        return new XmlElement("payment").setNumericAttribute("id", this.createdAt);
    }

    public boolean isCancelable() {
        return false;
    }

    public int write(DataOutputStream stream) throws IOException {
        if (stream != null) {
            stream.writeByte(58);
            stream.writeLong(this.createdAt);
            stream.writeLong(this.date);
            stream.writeLong(this.amount);
            stream.writeInt(this.status);
            stream.writeInt(this.result);
            stream.writeInt(this.agentId);
            stream.writeInt(this.currencyCode);
        }
        // The 41 counts the type byte, three longs and four ints (1 + 24 + 16); a null stream
        // skips those fields but they are still counted.
        return 41 + Serializer.writeObject(stream, this.comment);
    }

    public void read(DataInputStream stream) throws IOException {
        // The type byte that write puts first is not read here, so the caller must consume it
        // first; the fields follow write's order.
        this.createdAt = stream.readLong();
        this.date = stream.readLong();
        this.amount = stream.readLong();
        this.status = stream.readInt();
        this.result = stream.readInt();
        this.agentId = stream.readInt();
        this.currencyCode = stream.readInt();
        this.comment = Serializer.readString(stream);
    }
}
