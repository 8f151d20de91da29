import javax.microedition.lcdui.Graphics;

/**
 * Defines the interface methods for an item in a list canvas. Each item is
 * responsible for painting itself into a list canvas.
 */
public abstract class ListItem {
	/** An identifier value for the list item */
	public int key;

	/** A content value associated with the list item */
	public Object data;

	/** The height of the list item, in pixels */
	public int height;

	/**
	 * Whether the list item can be selected. If {@code false}, the item is
	 * always skipped.
	 */
	public boolean selectable;

	/**
	 * Called when the list item is selected.
	 */
	protected void select() {
	}

	/**
	 * Paints the item into the graphics context.
	 * 
	 * @param g
	 *            the graphics context into which the item should be painted
	 * @param y
	 *            the y-position at which to paint the top of the item
	 * @param width
	 *            the item's maximum width before clipping
	 * @param first
	 *            whether the item is selected for focus
	 */
	protected abstract void paint(Graphics g, int y, int width, boolean first);

	/**
	 * A callback method invoked to release any currently held reference to a
	 * content data object associated with the list item.
	 */
	public void releaseData() {
		// Subclasses that hold more references should still call this so that data is cleared.
		data = null;
	}

	/**
	 * A callback method invoked to respond to key press events while the item
	 * has focus. Intended to be overridden by subclasses that support more
	 * advanced interactions.
	 * 
	 * @param key
	 *            a virtual key value corresponding to the pressed key
	 * @param state
	 *            the game action corresponding to the pressed key
	 * @return {@code true} if the key press was handled, {@code false} otherwise
	 */
	protected boolean handleKey(int key, int state) {
		// Returning false lets the canvas apply its default navigation for the key.
		return false;
	}

	/**
	 * Returns the height of the list items, in pixels
	 * 
	 * @return the height of the list items, in pixels
	 */
	protected int getHeight() {
		return height;
	}

	/**
	 * A callback method invoked when the right soft key is pressed while the
	 * item has focus. Intended to be overridden by subclasses that support
	 * more advanced interactions.
	 * 
	 * @return {@code true} if the item handled the soft key, {@code false}
	 *         otherwise
	 */
	protected boolean handleRightSoftKey() {
		return false;
	}

	/**
	 * A callback method invoked when the left soft key is pressed while the
	 * item has focus. Intended to be overridden by subclasses that support
	 * more advanced interactions.
	 * 
	 * @return {@code true} if the item handled the soft key, {@code false}
	 *         otherwise
	 */
	protected boolean handleLeftSoftKey() {
		return false;
	}

	/**
	 * The value is passed to the footer as its right label id while this item is selected.
	 * Returning 0 shows the default label.
	 */
	protected int getRightLabel() {
		return 0;
	}

	/**
	 * The value is passed to the footer as its left label id while this item is selected.
	 */
	protected int getLeftLabel() {
		return 0;
	}

}
