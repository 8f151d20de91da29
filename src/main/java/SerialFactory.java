/*
 * Maps each type tag from a stream to a new Storable of the matching class and lets that object
 * read its own fields. register only creates the factory through Serializer's constructor. Tag 48
 * is the exception: it reuses PaymentStore.getInstance, so reading a store overwrites the shared
 * instance's payments instead of creating another.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SerialFactory extends Serializer {

    public static void register() {
        new SerialFactory();
    }

    private SerialFactory() {
        super();
    }

    /**
     * type is the tag already taken from the stream, and in is positioned at the item's fields.
     */
    public final Object readTagged(DataInputStream in, int type) throws IOException {
        Storable item = null;
        switch (type) {
            case 40:
                item = new CommRecord();
                break;
            case 41:
                item = new CommPeriod();
                break;
            case 42:
                item = new CommProfile();
                break;
            case 43:
                item = new PaymentSession();
                break;
            case 44:
                item = new Page();
                break;
            case 47:
                item = new PaymentRequest();
                break;
            case 48:
                item = PaymentStore.getInstance();
                break;
            case 49:
                item = new Agent();
                break;
            case 51:
                item = new CategoryNode();
                break;
            case 53:
                item = new MenuLink();
                break;
            case 54:
                item = new MaskedInputControl();
                break;
            case 55:
                item = new DispNameControl();
                break;
            case 56:
                item = new ButtonControl();
                break;
            case 57:
                item = new DispButtonControl();
                break;
            case 58:
                item = new PaymentBase();
                break;
            case 59:
                item = new ComboBoxControl();
                break;
            default:
                break;
        }
        // For an unlisted tag nothing is read and null is returned, so the item's bytes remain in
        // the stream.
        if (item != null)
            item.read(in);
        return item;
    }
}
