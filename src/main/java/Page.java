/*
 * Describes one form page: built from XML with its controls ordered, rendered into a canvas with
 * the values from the previous page, and stored or restored through write and read. Rendering
 * resets the jump. A button choice in onChanged sets the jump to the button's target before
 * passing the button's params to the session, so getNextPage prefers that target over nextPage. A
 * combo box choice saves the same position in every combo box on the page.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class Page implements Storable, TextItemListener, OrderedItem {
	// набор данных для отображения на форме
	Vector controls;
	// уникальный идентификатор формы внутри набора
	int pageId;
	// порядок расположения
	private int orderId;
	// следующая форма в порядке навигации
	private int nextPage;
	// форма при неудаче
	int failPage;
	boolean useOnline;
	// заголовок формы
	private String title;

	// значения полей ввода с предыдущей страницы
	private Hashtable values;
	long chosenAmount = 0L;
	// показывает, является ли последний видимый контрол кнопкой
	boolean hasButton = false;
	
	PaymentSession session;
	int sessionKey;
	// переход, заданный выбранной кнопкой
	private int jump;
	
	public final int getNextPage() {
		// A zero jump means no button has chosen a target since the last render.
		if (jump == 0)
			return nextPage;
		return jump;
	}
	
	public final boolean hasNavigation() {
		// A nextPage of -1 disables navigation outright, even when buttons have targets; otherwise
		// any positive nextPage, jump or active button target enables it.
		if (nextPage == -1) return false;
		boolean result = nextPage > 0;
		result |= jump > 0;
		for (int i=0; i<controls.size(); i++) {
			Control control = (Control) controls.elementAt(i);
			if (!control.isActive()) continue;
					if (control instanceof ButtonControl)
						result |= (((ButtonControl) control).pageId > 0);
		}
		return result;
	}

	/**
	 * Этот конструктор используется при загрузке
	 * описаний формы
	 */
	public Page(XmlParser parser) {
		pageId = parser.getIntAttribute("pageId", 0);
		orderId = parser.getIntAttribute("orderId", 0);
		nextPage = parser.getIntAttribute("nextPage", 0);
		failPage = parser.getIntAttribute("failPage", 0);
		useOnline = "true".equals(parser.getAttributeValue("useOnline"));
		title = parser.getAttributeValue("title");
		controls = new Vector();
		while (parser.moreInside("page")) {
			if (parser.isStartTag("controls")) {
				while (parser.moreInside("controls")) {
					if (parser.isStartTag("control")) {
						Control control;
						if ((control = Control.create(parser)) != null)
							controls.addElement(control);
					}
				}
			}
		}
		Labels.sort(controls);
	}

	public Page() { }

	public final String getValue(String name) {
		if (values == null || name == null) return null;
		return (String) values.get(name);
	}
	
	public final void render(ItemListCanvas content, Hashtable values) {
		this.values = values;
		
		if (title != null)
			content.addItem(new WrappedText(title));
		
		for (int i=0; i<controls.size(); i++) {
			Control control = (Control) controls.elementAt(i);
			if (!control.isActive()) continue;
			// Overwritten on each active control, so it ends up true only when the last active
			// control is a button.
			hasButton = control.getType() == Control.TYPE_BUTTON;
			control.render(this, content);
		}
		
		// Reset after rendering so a target chosen on an earlier showing does not carry over.
		jump = 0;
	}
	
	public final int getOrder() {
		return orderId;
	}

	/**
	 * Обрабатывает выбор кнопки или значения комбинированного поля
	 */
	public final void onChanged(TextItem item) {
		if (item.data instanceof ButtonControl) {
			ButtonControl button = (ButtonControl) item.data;
			Hashtable attribs = new Hashtable();
			PaymentSession.copyInto(attribs, button.params);
			// Set before notifying the session, so getNextPage already returns the button's target
			// during that call.
			jump = button.pageId;
			session.onSelect(sessionKey, attribs);
		} else if (item.data instanceof Locator) {
			Locator loc = (Locator) item.data;
			ComboBoxControl group = (ComboBoxControl) loc.control;
			// The position of the chosen item within its own combo box is used for every combo
			// box.
			int i = group.indexOf((SavedChoice) item);
			saveChoices(i);
		}
	}

	/** Сохраняет выбранный элемент во всех комбинированных полях */
	private void saveChoices(int i) {
		for (int j=0; j<controls.size(); j++) {
			Control control = (Control) controls.elementAt(j);
			if (control.getType() != Control.TYPE_DISP_COMBOBOX) continue;
			ComboBoxControl group = (ComboBoxControl) control;
			try {
				// An index past the end of a shorter combo box throws and is ignored, leaving that
				// box's choice unsaved.
				SavedChoice choice = (SavedChoice) group.items.elementAt(i);
				choice.save();
			} catch (Exception e) { }
		}
	}

	/**
	 * Сериализует в поток объект формы
	 *
	 * @param dos - поток
	 */
	public final int write(DataOutputStream dos) throws IOException {
		int ofs = 0;
		if (dos != null) {
			dos.writeByte(0x2C);
			dos.writeInt(pageId);
			dos.writeInt(orderId);
			dos.writeInt(nextPage);
			dos.writeInt(failPage);
			dos.writeBoolean(useOnline);
		}

		// Eighteen bytes: the leading byte, four ints of four bytes each and the boolean.
		ofs = 18;
		ofs += Serializer.writeObject(dos, title);
		ofs += Serializer.writeObject(dos, controls);

		return ofs;
	}

	/**
	 * Десериализует из потока объект формы
	 *
	 * @param dis - поток
	 */
	public final void read(DataInputStream dis) throws IOException {
		pageId = dis.readInt();
		orderId = dis.readInt();
		nextPage = dis.readInt();
		failPage = dis.readInt();
		useOnline = dis.readBoolean();
		title = Serializer.readString(dis);
		controls = Serializer.readVector(dis);
	}
}
