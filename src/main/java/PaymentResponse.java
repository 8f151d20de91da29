/*
 * Reads one payment reply from the parser's current element: its date, status, result and id, with
 * -1 for status, result or id when the attribute is missing.
 */
import java.util.Hashtable;

public final class PaymentResponse {
    public long date;
    public int status;
    public int result;
    public long id;
    public Hashtable params;

    public PaymentResponse(XmlParser parser) {
        this.date = TimeUtil.parseTimestamp(parser.getAttributeValue("date"));
        this.status = parser.getIntAttribute("status", -1);
        this.result = parser.getIntAttribute("result", -1);
        parser.getLongAttribute("uid", -1L);
        this.id = parser.getLongAttribute("id", -1L);
    }
}
