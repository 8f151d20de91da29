/**
 * Interface definition for a callback to be invoked in response to a selection
 * event.
 */
public interface SelectionListener {
	/**
	 * Called when an item is selected
	 * 
	 * @param key
	 *            the identifier value being selected
	 * @param data
	 *            the underlying content data associated with the selection, if
	 *            any, {@code null} otherwise
	 */
	void onSelect(int key, Object data);
}
