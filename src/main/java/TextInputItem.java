import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A list item that displays and edits a text value represented using a single
 * input field
 */
public final class TextInputItem extends TextItem implements CommandListener {

	/** A typed representation of the underlying text data */
	private MaskedText model;
	private Settings store;
	private TextBox textBox;

	/**
	 * Constructs a text input item using the specified text model
	 * 
	 * @param model
	 *            a typed representation of the underlying text data
	 */
	public TextInputItem(int key, MaskedText model) {
		// The key argument is not stored; the item key is -1, so saveValue never writes to the
		// store.
		super("", -1);
		selectable = true;
		this.model = model;
		// Adds 4 px around the text for the drawn input box border.
		height = getHeight() + 4;
		// Moving the cursor to the end and then home leaves it at the first editable position.
		model.endCursor(true);
		model.homeCursor(true);
	}

	/**
	 * Returns the text value currently represented by the item
	 * 
	 * @return the text value currently represented by the item
	 */
	public final String getValue() {
		return model.getDisplayText();
	}

	public final String getInputText() {
		return model.getUnmaskedText();
	}

	public final boolean isValidValue() {
		return model.applyText(model.getDisplayText(), false);
	}

	protected final void refreshText() {
		text = model.getDisplayText();
	}

	public final void paint(Graphics g, int y, int width, boolean first) {
		super.paint(g, y, width, first);
		width = ItemListCanvas.getViewWidth();
		g.setClip(0, y, width, getHeight());
		g.drawRect(1, y + 1, width - 3, getHeight() - 3);
		if (first && model.active) {
			// The cursor x position is the pixel width of the text before cursorPosition.
			int cursor = font.substringWidth(text, 0, model.cursorPosition);
			g.drawLine(cursor + 2, y + 3, cursor + 2, y + getHeight() - 4);
		}

		text.length();
	}

	public final void select() {
		super.select();
		textBox = new TextBox(StringTable.EMPTY, this.model.getUnmaskedText()
				.trim(), model.totalLength(true), TextField.ANY);
		textBox.setCommandListener(this);
		textBox.addCommand(new Command("OK", Command.OK, 1));
		textBox.addCommand(new Command("Back", Command.CANCEL, 2));

		Navigator.instance.setCurrent(textBox);
		textBox.setCommandListener(this);
	}

	public final boolean handleRightSoftKey() {
		int cursor = model.cursorPosition;
		// When the cursor is already at its home position there is nothing to delete, so the soft
		// key falls through to the command bar.
		if (model.homeCursor(false) == cursor) {
			return false;
		}
		model.deleteChar();

		saveValue();

		return true;
	}

	public final int getRightLabel() {
		int cursor = model.cursorPosition;
		if (model.homeCursor(false) == cursor) {
			return 0;
		}
		// A non-zero value selects a different right soft key label when the cursor is past home,
		// matching the delete behaviour in handleRightSoftKey.
		return 10000 + 1;
	}

	public final boolean handleKey(int keyCode, int state) {
		super.handleKey(keyCode, state);

		// Key codes below 32 are treated as navigation by game action; -8 and 8 are treated as
		// backspace.
		if (keyCode < 32 && state == Canvas.RIGHT) {
			// Right
			model.endCursor(true);
		} else if (keyCode < 32 && state == Canvas.LEFT) {
			// Left
			model.homeCursor(true);
		} else if (keyCode == -8 || keyCode == 8) {
			// Backspace
			model.deleteChar();
			saveValue();
		} else if (keyCode > 31) {
			// Printable character
			final MaskSegment segment = (MaskSegment) model.segments
					.elementAt(model.segmentIndex);
			// A number segment asks KeyMapper for the key's own digit.
			final char keyChar = KeyMapper.getChar(keyCode,
					(segment.type == MaskSegment.NUMBER));
			// When no multi-tap key is pending, the character under the cursor is removed so that
			// insertChar overwrites it.
			if (!KeyMapper.isPending() && model.active) {
				model.deleteChar();
			}
			model.insertChar(keyChar);
			saveValue();
		} else {
			// Don't process
			return false;
		}
		return true;
	}

	private void saveValue() {
		if (key > 0) {
			final String value = model.getDisplayText();
			store.setObject(key, value);
		}
	}

	public final void commandAction(Command c, Displayable d) {

		if (c.getPriority() == 1) {

			// The model is cleared first so applyText starts from empty. If the text is rejected,
			// the model stays cleared.
			model.clearText();

			if (model.applyText(textBox.getString(), true)) {
				model.endCursor(true);
			}

		}

		Navigator.instance.goBack();

		saveValue();

	}
}
