import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A text field row, edited in a TextBox. A positive key loads the text from the settings table
 * and stores it there on every change; a key of zero or less keeps the text in memory only.
 */
public class TextInput extends TextItem implements CommandListener {

	/** The text of the field */
	public StringBuffer buffer;

	/** The longest text the TextBox accepts */
	public int maxLength = 100;

	/** Whether only digits can be entered */
	private boolean numeric;

	private TextBox textBox;

	public TextInput(int key) {
		this(key, false);
	}

	public TextInput(int key, boolean numeric) {
		super("", key);
		this.numeric = numeric;
		// Selectable even with key 0, which TextItem would make a plain label.
		selectable = true;
		// Room for the drawn input box border around the text.
		height = getHeight() + 4;
		if (key > 0) {
			buffer = new StringBuffer(Settings.getInstance().getString(key));
		} else {
			buffer = new StringBuffer();
		}
	}

	public void setText(String s) {
		buffer.setLength(0);
		buffer.append(s);
		if (key > 0) {
			// Only a positive key stores the text; other keys keep it in memory only.
			Settings.getInstance().setObject(key, s);
		}
	}

	protected void refreshText() {
		text = buffer.toString();
	}

	protected void paint(Graphics g, int y, int width, boolean first) {
		super.paint(g, y, width, first);
		width = ItemListCanvas.getViewWidth();
		g.setClip(0, y, width, getHeight());
		// drawRect spans one pixel more than its size, so with a view 240 pixels wide the border
		// runs from x 1 to 238, one pixel inside each edge.
		g.drawRect(1, y + 1, width - 3, getHeight() - 3);
	}

	protected void select() {
		super.select();
		// A new TextBox is made for each edit, starting from the current text, so a change to
		// maxLength applies from the next edit on.
		textBox = new TextBox(StringTable.EMPTY, buffer.toString(), maxLength,
				numeric ? TextField.NUMERIC : TextField.ANY);
		textBox.addCommand(new Command("OK", Command.OK, 1));
		textBox.addCommand(new Command("Back", Command.CANCEL, 2));
		textBox.setCommandListener(this);
		Navigator.instance.setCurrent(textBox);
	}

	public void commandAction(Command c, Displayable d) {
		// Only the OK command has priority 1; Back leaves the text as it was.
		if (c.getPriority() == 1) {
			setText(textBox.getString());
		}
		// Both commands return to the previous screen.
		Navigator.instance.goBack();
	}
}
