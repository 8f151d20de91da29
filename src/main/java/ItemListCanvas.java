/*
 * Draws a vertical list of ListItem rows full screen, with an optional header row above and a
 * CommandBar footer below, and moves a selection through the selectable rows by key. scrollOffset,
 * kept at zero or below, shifts the rows up. selectNext and selectPrevious change selectedIndex
 * and adjust scrollOffset so the chosen row stays inside the band between header and footer,
 * measuring with getItemOffset. keyPressed offers soft and navigation keys to the selected item
 * before the footer or the list handles them. The static viewWidth passes the usable row width to
 * item painting and shrinks when a scroll bar is drawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A canvas that displays an optionally-scrollable group of list items, with
 * an optional header item above the list and a soft-key command bar below
 * it. Selections are reported to the canvas itself if it implements
 * {@link SelectionListener}, otherwise to the registered listener.
 */
public class ItemListCanvas extends Canvas {
	/**
	 * -1 means nothing is selected; the footer labels are then cleared and activateSelected does
	 * nothing.
	 */
	private int selectedIndex = -1;

	public Vector items = new Vector();

	public ListItem header;
	private CommandBar footer;

	private int scrollOffset = 0;
	public SelectionListener listener;

	/**
	 * Decides whether key codes 112 and 113 act as the left and right soft keys, based on the
	 * "microedition.platform" property starting with "RIM".
	 */
	private static boolean isRimPlatform = false;
	static {
		try {
			String platform = System.getProperty("microedition.platform");
			if (platform != null) {
				isRimPlatform = platform.startsWith("RIM");
			}
		} catch (Exception e) {
		}
	}

	private boolean wrapAround;

	/**
	 * needsLayout makes the next paint select the first selectable row again.
	 */
	public final void clearItems() {
		items.removeAllElements();
		scrollOffset = 0;
		selectedIndex = -1;
		needsLayout = true;
	}

	private ItemListCanvas(SelectionListener listener, boolean wrapAround) {
		super();
		this.listener = listener;
		this.wrapAround = false;
		// Gives viewWidth the full canvas width before the first paint narrows it for a scroll
		// bar.
		viewWidth = getWidth();

		setFullScreenMode(true);

	}

	public ItemListCanvas(SelectionListener listener) {
		this(listener, false);
	}

	protected void showNotify() {
		super.showNotify();
		setFullScreenMode(true);
	}

	/**
	 * Releases data held by the footer, header and every row. Once items is null, paint returns
	 * immediately.
	 */
	public void destroy() {
		listener = null;
		if (footer != null) {
			footer.releaseData();
		}
		footer = null;
		if (header != null) {
			header.releaseData();
		}
		header = null;

		ListItem item;
		for (int i = 0; i < items.size(); i++) {
			item = (ListItem) items.elementAt(i);
			item.releaseData();
		}
		items.removeAllElements();
		items = null;
	}

	/**
	 * Adds a list item to the bottom of the list.
	 * 
	 * @param item
	 *            the list item to add
	 */
	public final void addItem(ListItem item) {
		items.addElement(item);
	}

	/**
	 * Adds the static label associated with the specified key value to the
	 * canvas. This is shorthand for adding a simple text item.
	 * 
	 * @param key
	 *            the identifier value of the label to add
	 */
	public final void addLabel(int key) {
		addItem(new TextItem(StringTable.getStringById(key), key));
	}

	/**
	 * Sets the command bar to be displayed and active while the menu is active
	 * 
	 * @param bar
	 *            Command bar displayed at the bottom of the screen
	 */
	public final void setFooter(CommandBar bar) {
		footer = bar;
	}

	/**
	 * Static, so it holds the width from whichever canvas painted last; items such as CheckBoxItem
	 * read it through getViewWidth.
	 */
	private static int viewWidth;

	public static int getViewWidth() {
		return viewWidth;
	}

	private boolean needsLayout = true;

	private int pendingScroll = 0;

	protected void paint(Graphics g) {
		if (items == null)
			return;

		// Runs on the first paint after construction or clearItems. selectedIndex is then -1, so
		// selectNext picks the first selectable row; the loop only checks that such a row exists.
		if (needsLayout) {
			needsLayout = false;
			ListItem item;
			for (int i = 0; i < items.size(); i++) {
				item = (ListItem) items.elementAt(i);
				if (item.selectable) {
					selectNext();
					break;
				}
			}
		}

		int itemCount = items.size();
		int w = getWidth();
		int h = getHeight();
		int y = 0;

		g.setClip(0, 0, w, h);
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);

		// getItemOffset(itemCount - 1, false) is the height of all rows together, or 0 for an
		// empty list. A scroll bar appears only when that exceeds the band between header and
		// footer.
		boolean hasScroll = getItemOffset(itemCount - 1, false) > getVisibleHeight();
		viewWidth = w - (hasScroll ? 4 : 0);

		if (header != null) {
			y += header.getHeight();
		}
		int top = y;

		// Rows start below the header and are shifted up by scrollOffset.
		y += scrollOffset;
		if (selectedIndex == -1){
			if (footer != null) {
				footer.setLeftLabel(0);
				footer.setRightLabel(0);
			}
		}
		for (int i = 0; i < itemCount; i++) {
			ListItem item = (ListItem) items.elementAt(i);
			// The footer soft-key labels always follow the currently selected row.
			if (selectedIndex == i && footer != null){
				footer.setLeftLabel(item.getLeftLabel());
				footer.setRightLabel(item.getRightLabel());
			}
				

			// Rows lying wholly above the screen top are skipped. Rows scrolled under the header
			// are still drawn, but the header is painted afterwards and covers them.
			if (y + item.getHeight() >= 0) {
				item.paint(g, y, w, (selectedIndex == i));
			}
			y += item.getHeight();
			// Stops once a row's bottom passes the screen bottom.
			if (y > h)
				break;
		}

		if (header != null) {
			header.paint(g, 0, w, false);
		}

		paintFooter(g, 0 + h, w);

		if (hasScroll) {
			paintScroll(g, this, top);
		}

		// Any entries returned here are drawn in red monospaced text over everything else, one per
		// line, starting one font height plus 3 px from the top.
		Vector elements = CommandListener2.emptyList();
		if (elements != null && elements.size() > 0) {

			g.setColor(0xff0000);
			g.setClip(0, 0, getWidth(), getHeight());

			Font f1 = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
			g.setFont(f1);

			int h1 = f1.getHeight();
			int y1 = h1 + 3;

			for (int i = 0; i < elements.size(); i++) {
				g.drawString(elements.elementAt(i).toString(), 3, y1,
						Graphics.TOP | Graphics.LEFT);
				y1 += h1;
			}

		}

	}

	/**
	 * y is the bottom edge, so the footer is drawn ending there.
	 */
	public final void paintFooter(Graphics g, int y, int w) {
		if (footer != null) {
			footer.paint(g, y - footer.getHeight(), w, false);
		}
	}

	// Draws the scroll bar along the right edge, starting below the header
	private void paintScroll(Graphics g, Displayable d, int top) {
		int h = getVisibleHeight();
		int total = getItemOffset(items.size() - 1, false);
		int width = 3;

		g.setClip(d.getWidth() - width, top, width, h);
		g.setColor(0xffffff);

		// The bar's position and length scale the band height by content height. Example: band
		// 200, content 400, scrollOffset -100 gives barY = top + 50 and barHeight = 100.
		int barY = top - scrollOffset * h / total;
		int barHeight = h * h / total;
		if (barHeight <= 0) {
			barHeight = 1;
		}

		// A white strip one pixel taller at each end is drawn first, then the black bar inside it,
		// one pixel narrower on each side.
		g.fillRect(d.getWidth() - width, barY - 1, width, barHeight + 2);
		g.setColor(0x000000);
		g.fillRect(d.getWidth() - width + 1, barY, width - 2, barHeight);
	}

	/**
	 * With preceding true, returns the summed height of the rows before index, which is its top
	 * edge. With false, it adds the row's own height to give its bottom edge, or returns 0 when
	 * index is out of range. Example: heights 20, 30, 25 at index 1 give 20 and 50.
	 */
	private int getItemOffset(int index, boolean preceding) {
		int y = 0;
		int i;
		for (i = 0; i < index; i++) {
			ListItem item = (ListItem) items.elementAt(i);
			y += item.getHeight();
		}
		if (!preceding) {
			if (index >= 0 && index < items.size()) {
				y += ((ListItem) items.elementAt(i)).getHeight();
			} else
				return 0;
		}
		return y;
	}

	private int getVisibleHeight() {
		int h = getHeight();
		if (header != null) {
			h -= header.getHeight();
		}
		if (footer != null) {
			h -= footer.getHeight();
		}

		return h;
	}

	/**
	 * Searches forward from the next row. A found row whose bottom edge lies below the band gets
	 * scrollOffset lowered so the bottom edges line up. Example: band 100, row bottom 130 and
	 * offset 0 give an offset of -30.
	 */
	protected void selectNext() {
		int itemCount = items.size();
		ListItem item;
		int idx = selectedIndex + 1;
		if (wrapAround && idx >= itemCount) {
			selectedIndex = 1;
			selectPrevious();
			return;
		}
		for (int i = idx; i < itemCount; i++) {
			item = (ListItem) items.elementAt(i);
			if (item.selectable) {
				selectedIndex = i;

				int bottom = getVisibleHeight() - getItemOffset(i, false);
				if (bottom < scrollOffset) {
					scrollOffset = bottom;
				}
				return;
			}
		}

		// With no selectable row further down, scrolls by one font line plus 1 px while content
		// still extends past the band. This lets trailing unselectable rows come into view without
		// changing the selection.
		if (getItemOffset(itemCount - 1, false) + scrollOffset > getVisibleHeight()) {
			scrollOffset -= TextItem.font.getHeight() + 1;
		}
	}

	/**
	 * Mirrors selectNext. A found row whose top edge is above the band gets scrollOffset raised so
	 * its top edge sits at the band top.
	 */
	protected void selectPrevious() {
		int itemCount = items.size();
		ListItem item;
		int i;
		int idx = selectedIndex - 1;
		if (wrapAround && idx < 0) {
			selectedIndex = itemCount - 2;
			selectNext();
			return;
		}
		for (i = idx; i >= 0; i--) {
			item = (ListItem) items.elementAt(i);
			if (item.selectable) {
				selectedIndex = i;
				if (getItemOffset(i, true) + scrollOffset < 0) {
					scrollOffset = 0 - getItemOffset(i, true);
				}

				return;
			}
		}

		// With no selectable row above, scrolls back by one line, then clamps so scrollOffset
		// never goes above 0.
		if (i < 0 && scrollOffset < 0) {
			scrollOffset += TextItem.font.getHeight() + 1;
		}
		if (scrollOffset > 0) {
			scrollOffset = 0;
		}
	}

	protected void keyRepeated(int keyCode) {
		super.keyRepeated(keyCode);
	}

	protected void keyPressed(int keyCode) {
		super.keyPressed(keyCode);

		ListItem item = null;
		try {
			// With no selection, elementAt(-1) throws and item stays null.
			item = (ListItem) items.elementAt(selectedIndex);
		} catch (Exception e) {
		}

		// On that platform 112 and 113 go to the selected item first and to the footer if the item
		// declines.
		if (isRimPlatform && footer != null) {
			if (112 == keyCode) {
				if (item == null || !item.handleLeftSoftKey()) {
					footer.handleLeftSoftKey();
					return;
				}
			} else if (113 == keyCode) {
				if (item == null || !item.handleRightSoftKey()) {
					footer.handleRightSoftKey();
					return;
				}
			}
		}

		// Without a footer the selected row still gets the soft keys (a command bar row's commands).
		if (footer != null || item != null) {
			String keyName = getKeyName(keyCode);
			String upperKey = keyName.toUpperCase();

			if (upperKey != null) {
				upperKey.indexOf("SOFT");
			}
			// Only these four codes are treated as soft keys. -6 and -15 go left. -7 and -17 also
			// go left when the key name has a '1' after its first character, and otherwise go
			// right.
			if (keyCode == -6 || keyCode == -7 || keyCode == -15 || keyCode == -17) {
				if (keyCode == -6 || keyCode == -15 || upperKey.indexOf("1") > 0) {
					// The selected row gets the soft key first; the footer acts only if the row
					// declines.
					if ((item == null || !item.handleLeftSoftKey()) && footer != null) {
						footer.handleLeftSoftKey();
					}
					repaint();
					return;
				} else if (keyCode == -7 || keyCode == -17 || upperKey.indexOf("2") > 0 || upperKey.indexOf("4") > 0) {
					if ((item == null || !item.handleRightSoftKey()) && footer != null) {
						footer.handleRightSoftKey();
					}
					repaint();
					return;
				}

			}
		}

		if (keyCode == -16) { // select
			activateSelected();
			repaint();
			return;
		} else if (keyCode > 31) { // printable

			try {

				if (!item.handleKey(keyCode, 0)) {

					int i = 0;
					if (keyCode == KEY_NUM6) {
						while (i++ < 10) {
							selectNext();
						}
					} else if (keyCode == KEY_NUM4) {
						while (i++ < 10) {
							selectPrevious();
						}
					} else if (keyCode == KEY_NUM8) {
						selectNext();
					} else if (keyCode == KEY_NUM2) {
						selectPrevious();
					}
				}
			} catch (Exception ignored) {
			}

		} else if (keyCode < 32) {
			// Other codes are mapped to game actions. LEFT and RIGHT page by 10 selection steps,
			// UP and DOWN move one, and FIRE activates the selection.
			final int state = getGameAction(keyCode);

			int i = 0;

			try {
				if ((item) == null || !item.handleKey(keyCode, state)) {
					if (state == Canvas.RIGHT) {
						// Right
						while (i++ < 10) {
							selectNext();
						}
					} else if (state == Canvas.LEFT) {
						// Left
						while (i++ < 10) {
							selectPrevious();
						}

					} else if (state == Canvas.DOWN) {
						selectNext();
					} else if (state == Canvas.UP) {
						selectPrevious();
					} else if (state == Canvas.FIRE) {
						activateSelected();
					}
				}
			} catch (Exception ignored) {
			}
		}

		repaint();
	}

	/**
	 * The item's own select runs before the listener is told, so state it changes there (for
	 * example a checkbox toggle) is already updated when onSelect runs. Any exception from either
	 * step is swallowed.
	 */
	private void activateSelected() {
		try {
			if (selectedIndex == -1) {
				return;
			}
			ListItem item = (ListItem) items.elementAt(selectedIndex);
			item.select();
			if (!(this instanceof SelectionListener)) {
				if (listener != null) {
					listener.onSelect(item.key, item.data);
				}
			} else {
				((SelectionListener) this).onSelect(item.key, item.data);
			}
		} catch (Exception ignored) {
		}
	}
}
