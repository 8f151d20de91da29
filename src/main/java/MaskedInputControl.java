/*
 * Input control that renders a masked text field between the optional header and footer, and
 * exposes the typed text through getValue and, when the extra flag is set, through getAttributes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class MaskedInputControl extends Control {

	private String mask;
	boolean strip;
	TextInputItem maskValue;

	public final int getType() {
		return Control.TYPE_TEXT_INPUT;
	}

	public final void render(Page page, ItemListCanvas canvas) {
		if (header != null && header.length() != 0)
			canvas.addItem(new WrappedText(header));
		// The input item is created once and reused, so re-rendering the page keeps what was
		// typed.
		if (maskValue == null)
			maskValue = new TextInputItem(-1,
				new MaskedText(mask, ' ', ""));
		canvas.addItem(maskValue);
		if (footer != null && footer.length() != 0)
			canvas.addItem(new WrappedText(footer));
	}

	public MaskedInputControl(XmlParser parser) {
		super(parser);
		mask = parser.getAttributeValue("mask");
		strip = "true".equals(parser.getAttributeValue("strip"));
	}

	public final Hashtable getAttributes() {
		// Only the extra flag (bit 2) makes the value reported under the control name; render must
		// run first so maskValue exists.
		if ((flags & 2) > 0) {
			Hashtable h = new Hashtable();
			h.put(name, maskValue.getValue());
			return h;
		}

		return null;
	}

	public final String getValue() {
		if (maskValue == null) return "";
		return maskValue.getValue();
	}

	public MaskedInputControl() { }

	public final int write(DataOutputStream dos) throws IOException {
		if (dos != null) dos.writeByte(0x36);
		// Two bytes count the leading byte written here and the strip boolean, plus whatever the
		// base fields take.
		int ofs = 2 + super.write(dos);
		if (dos != null) dos.writeBoolean(strip);
		ofs += Serializer.writeObject(dos, mask);
		return ofs;
	}

	public final void read(DataInputStream dis) throws IOException {
		super.read(dis);
		strip = dis.readBoolean();
		mask = Serializer.readString(dis);
	}
}
