import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text row that cannot be selected and is wrapped onto as many lines as the view width needs.
 * A line feed in the text starts a new line; no text (null) shows as an empty row.
 */
public class WrappedText extends TextItem {

	private Vector lines;

	/** The view width the lines were wrapped for */
	private int wrapWidth = -1;

	public WrappedText(String text) {
		super(text == null ? StringTable.EMPTY : text, 0);
	}

	/**
	 * Wraps the text again when the view width has changed since the last time.
	 */
	private void wrap() {
		int w = ItemListCanvas.getViewWidth();
		if (w == wrapWidth) {
			return;
		}
		wrapWidth = w;
		// A textX margin is kept on both sides: w 176 with textX 4 leaves 168 for text.
		int maxWidth = w - 2 * textX;
		lines = new Vector();
		String s = text;
		int n = s.length();
		int start = 0;
		int space = -1;
		int i = 0;
		while (i < n) {
			char c = s.charAt(i);
			if (c == '\n') {
				lines.addElement(s.substring(start, i));
				i++;
				start = i;
				space = -1;
				continue;
			}
			if (c == ' ') {
				// Spaces are not measured, so they never push a line over; a line may break at
				// one later.
				space = i;
			} else if (i > start && font.substringWidth(s, start, i - start + 1) > maxWidth) {
				// The line breaks at its last space, or inside a word that is wider than the
				// view. The character at i is then looked at again on the new line.
				if (space > start) {
					// The space the line breaks at belongs to neither line.
					lines.addElement(s.substring(start, space));
					start = space + 1;
				} else {
					lines.addElement(s.substring(start, i));
					start = i;
				}
				space = -1;
				continue;
			}
			i++;
		}
		// The rest is always added, so empty text gives one empty line and a trailing line feed
		// gives an empty last line.
		lines.addElement(s.substring(start));
	}

	protected int getHeight() {
		wrap();
		// One pixel of padding above and below, matching the y + 1 in paint; 3 lines of 16 px give
		// 50.
		return lines.size() * font.getHeight() + 2;
	}

	protected void paint(Graphics g, int y, int width, boolean first) {
		// getHeight also runs wrap, so lines is set for the loop below.
		int h = getHeight();
		g.setClip(0, y, width, h);
		g.setColor(0xffffff);
		g.fillRect(0, y, width, h);
		g.setColor(0x000000);
		g.setFont(font);
		int lineHeight = font.getHeight();
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), leftPad + textX, y + 1 + i * lineHeight,
					Graphics.TOP | Graphics.LEFT);
		}
	}
}
