/*
 * Base for page controls read from XML or from a stored stream. The static create method chooses a
 * subclass by comparing the hash of the type attribute with the hashed type constants, and returns
 * null for any other type. The XML constructor fills the shared fields and turns keywords in
 * disp_type into bit flags, which isActive and the subclasses' getAttributes consult. Subclasses
 * extend write and read by calling the base methods, so the shared fields sit at the same place in
 * the stream.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public abstract class Control implements Storable, OrderedItem {

	public static final int TYPE_TEXT_INPUT = "text_input".hashCode();
	public static final int TYPE_DISP_INPUT = "disp_input".hashCode();
	public static final int TYPE_BUTTON = "button".hashCode();
	public static final int TYPE_DISP_BUTTON = "disp_button".hashCode();
	// комбинированное поле
	public static final int TYPE_DISP_COMBOBOX = "disp_combobox".hashCode();

	// порядок расположения
	private int order;
	// выводит в заголовке
	protected String header;
	// выводит в подвале
	protected String footer;

	// имя поля
	protected String name;
	// описание при отображении
	private String dispDesc;
	// строка параметров
	private String dispType;
	// признак видимости
	private boolean visible;
	// флаги возможностей
	protected int flags;

	public static Control create(XmlParser parser) {
		Control control = null;
		String controlType;

		if ((controlType = parser.getAttributeValue("type")).hashCode()
				== Control.TYPE_TEXT_INPUT)
			control = new MaskedInputControl(parser);
		else if (controlType.hashCode() == Control.TYPE_DISP_INPUT)
			control = new DispNameControl(parser);
		else if (controlType.hashCode() == Control.TYPE_BUTTON)
			control = new ButtonControl(parser);
		else if (controlType.hashCode() == Control.TYPE_DISP_BUTTON)
			control = new DispButtonControl(parser);
		else if (controlType.hashCode() == Control.TYPE_DISP_COMBOBOX)
			control = new ComboBoxControl(parser);

		return control;
	}
	
	public Control() { }

	public abstract int getType();

	public Control(XmlParser parser) {
		order = parser.getIntAttribute("orderId", 0);
		header = parser.getAttributeValue("header");
		footer = parser.getAttributeValue("footer");
		name = parser.getAttributeValue("name");
		dispDesc = parser.getAttributeValue("disp_desc");
		dispType = parser.getAttributeValue("disp_type");
		String visibleString = parser.getAttributeValue("visible");
		// Only the exact string false hides a control; a missing visible attribute leaves it
		// visible.
		visible = !("false".equals(visibleString));
		// получаем дополнительные флаги возможностей
		if (dispType != null) {
			flags = 0;
			// Each keyword found anywhere in disp_type sets one bit, so disp_type fixedsum,private
			// gives 1 | 8 = 9.
			if (dispType.indexOf("fixedsum") >= 0)
				flags |= 1;
			if (dispType.indexOf("extra") >= 0)
				flags |= 2;
			if (dispType.indexOf("private") >= 0)
				flags |= 8;
			if (dispType.indexOf("receipt") >= 0)
				flags |= 4;
		} else flags = 0;
	}

	public abstract Hashtable getAttributes();
	
	/**
	 * @return Признак видимости
	 */
	public final boolean isActive() {
		// A control flagged private (bit 8) counts as inactive even when visible, so pages skip
		// rendering it.
		return visible && ((flags & 8) == 0);
	}

	public final String getName() {
		return name;
	}

	public final int getOrder() {
		return order;
	}
	
	public abstract void render(Page page, ItemListCanvas canvas);

	/**
	 * Сериализует объект контрола в поток
	 *
	 * @param dos - поток
	 */
	public int write(DataOutputStream dos) throws IOException {
		if (dos != null) {
			dos.writeBoolean(visible);
			dos.writeInt(flags);
		}

		// Five bytes: one for the boolean and four for the int, counted even when dos is null and
		// nothing is written.
		int ofs = 5;

		ofs += Serializer.writeObject(dos, header);
		ofs += Serializer.writeObject(dos, footer);
		ofs += Serializer.writeObject(dos, name);
		ofs += Serializer.writeObject(dos, dispDesc);

		return ofs;
	}

	/**
	 * Десериализует из потока объект контрола
	 *
	 * @param dis - поток
	 */
	public void read(DataInputStream dis) throws IOException {
		// Reads fields in exactly the order write emits them; changing one side alone misaligns
		// every later field.
		visible = dis.readBoolean();
		flags = dis.readInt();

		header = Serializer.readString(dis);
		footer = Serializer.readString(dis);
		name = Serializer.readString(dis);
		dispDesc = Serializer.readString(dis);
	}
}
