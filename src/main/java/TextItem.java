import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list row showing one line of text. A row with a non-zero key can be selected; key 0 makes a
 * plain label.
 */
public class TextItem extends ListItem {

	/** The font of every text row; AppController sets it from the font setting. */
	public static Font font = Font.getDefaultFont();

	/** The text shown in the row */
	public String text;

	/** The x position of the text, added to leftPad */
	public int textX = 2;

	/** Space kept free at the left and at the right of the row, in pixels */
	public int leftPad;
	public int rightPad;

	/** Told when the row is selected */
	public TextItemListener listener;

	/** A label id the row offers the footer's right soft key, 0 for none */
	public int rightLabel;

	public TextItem(String text, int key) {
		this(text, key, null);
	}

	public TextItem(String text, int key, Object data) {
		this.text = text;
		this.key = key;
		this.data = data;
		selectable = key != 0;
		// One line of text with a pixel above and below it.
		height = font.getHeight() + 2;
	}

	public int getId() {
		return key;
	}

	/**
	 * Called before the row is painted, so subclasses can bring the text up to date.
	 */
	protected void refreshText() {
	}

	protected void select() {
		if (listener != null) {
			listener.onChanged(this);
		}
	}

	protected int getRightLabel() {
		return rightLabel;
	}

	protected void paint(Graphics g, int y, int width, boolean first) {
		// Subclasses bring their text up to date before it is drawn.
		refreshText();
		int h = getHeight();
		g.setClip(0, y, width, h);
		g.setColor(first ? 0xff9900 : 0xffffff);
		g.fillRect(0, y, width, h);
		g.setColor(0x000000);
		g.setFont(font);
		// The text is centred in the first line of the row; the right padding stays free.
		g.setClip(0, y, width - rightPad, h);
		// In a row 22 pixels high with a 16-pixel font, the text starts 3 pixels down.
		g.drawString(text, leftPad + textX, y + (height - font.getHeight()) / 2,
				Graphics.TOP | Graphics.LEFT);
	}
}
