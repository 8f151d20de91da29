/**
 * Interface definition for a callback to be invoked when the text value of an
 * item changes.
 */
public interface ItemChangeListener {
	/**
	 * Called when an item's value is changed
	 * 
	 * @param item
	 *            the item whose value changed
	 */
	void onItemChanged(TextItem item);
}
