import javax.microedition.lcdui.Graphics;

/** A checkbox menu item with a key, label, and checked state */
public class CheckBoxItem extends TextItem {

	/** Whether the item is currently checked */
	protected boolean checked;

	/**
	 * This is the default checked state, also used as the fallback when the settings table has no
	 * stored value.
	 */
	private boolean defaultChecked;

	/**
	 * Constructs a checkbox item with the specified label and key. If the key
	 * is positive, loads the initial state from the settings table on
	 * construction and stores the checkbox state there when it changes.
	 * 
	 * @param key
	 *            the checkbox's identifier value, relative to its container
	 * @param label
	 *            the checkbox's label
	 * @param defaultChecked
	 *            the initial checked state, also used as the default when
	 *            loading from the settings table
	 */
	public CheckBoxItem(String label, int key, boolean defaultChecked) {
		super(label, key);
		leftPad = 2;
		// The box side is the row height minus 3 pixels and it is drawn in the right padding, e.g.
		// a row height of 16 gives a 13 px box.
		rightPad = getHeight() - 3;
		this.defaultChecked = defaultChecked;
		// Only positive keys are tied to the settings table. Keys of zero or less keep their state
		// in memory only.
		if (key > 0) {
			checked = Settings.getInstance().getBoolean(key, this.defaultChecked);
		} else {
			checked = this.defaultChecked;
		}
	}

	public CheckBoxItem(String label, int key) {
		this(label, key, true);
	}

	/**
	 * Returns whether the item is currently checked
	 * 
	 * @return whether the item is currently checked
	 */
	public final boolean isChecked() {
		return checked;
	}

	public final void paint(Graphics g, int y, int width, boolean first) {
		super.paint(g, y, ItemListCanvas.getViewWidth(), first);
		g.setClip(0, y, width, getHeight());
		int x = ItemListCanvas.getViewWidth() - rightPad - 1;
		y += (getHeight() - rightPad) / 2;
		g.drawRect(x, (y) + 1, rightPad - 1, rightPad - 1);
		if (checked) {
			// The two lines form a tick mark inside the box, from its left middle down to its
			// bottom centre and then up to its top right.
			g.drawLine(x + 2, y + rightPad / 2, x + rightPad / 2, y + rightPad
					- 1);
			g.drawLine(x + rightPad / 2, y + rightPad - 1, x + rightPad - 2,
					y + 2);
		}
	}

	public void select() {
		// The state is toggled and saved before super.select(), so listeners notified from there
		// already see the new value.
		checked = !checked;
		if (key > 0) {
			Settings.getInstance().setBoolean(key, checked);
		}
		super.select();
	}

}
