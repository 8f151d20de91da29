/*
 * Read-only control that shows a value taken from the page by its disp_name attribute, between the
 * optional header and footer. It contributes no attributes and extends the base serialized form
 * with one leading byte and the name.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class DispNameControl extends Control {

	private String dispName;

	public final Hashtable getAttributes() {
		return null;
	}

	public final int getType() {
		return Control.TYPE_DISP_INPUT;
	}

	public final void render(Page page, ItemListCanvas canvas) {
		if (header != null && header.length() != 0)
			canvas.addItem(new WrappedText(header));
		// The text comes from the values passed to Page.render, so it is null when no values were
		// given or the name is missing.
		canvas.addItem(new WrappedText(page.getValue(dispName)));
		if (footer != null && footer.length() != 0)
			canvas.addItem(new WrappedText(footer));
	}

	public DispNameControl(XmlParser parser) {
		super(parser);
		dispName = parser.getAttributeValue("disp_name");
	}

	public DispNameControl() { }

	/**
	 * Сериализует объект дисплейного поля в поток
	 *
	 * @param dos - поток
	 */
	public final int write(DataOutputStream dos) throws IOException {
		if (dos != null) dos.writeByte(0x37);
		int ofs = 1;
		ofs += super.write(dos);
		ofs += Serializer.writeObject(dos, dispName);
		return ofs;
	}

	/**
	 * Десериализует из потока объект дисплейного поля
	 *
	 * @param dis - поток
	 */
	public final void read(DataInputStream dis) throws IOException {
		super.read(dis);
		dispName = Serializer.readString(dis);
	}
}
