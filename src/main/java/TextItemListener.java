/**
 * Interface definition for a callback to be invoked when a text row is selected or its value
 * changes.
 */
public interface TextItemListener {
	/**
	 * Called when the row is selected
	 * 
	 * @param item
	 *            the row that was selected
	 */
	void onChanged(TextItem item);
}
