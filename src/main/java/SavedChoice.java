import java.util.Hashtable;
import java.util.Vector;

/**
 * A radio choice row. Choosing a row checks it, unchecks the other rows of its group and stores
 * the row's value in the settings table under the group id.
 */
public final class SavedChoice extends CheckBoxItem {

	/** The rows of each group, by group id */
	private static Hashtable groups = new Hashtable();

	/** The row made last, whose group the next row joins when it has the same id */
	private static SavedChoice last;

	private int value;
	private int group;
	private Vector members;

	public SavedChoice(String label, int value, int group) {
		// The key -1 makes the row selectable without tying the checkbox to the settings table.
		super(label, -1, false);
		this.value = value;
		this.group = group;
		// Rows made one after another share their group. Making a group again starts it anew, so
		// the rows of a list that is built again replace the old ones.
		if (last != null && last.group == group) {
			// Rows made in a row share one Vector, so save() on any of them reaches every row of
			// the group.
			members = last.members;
		} else {
			members = new Vector();
			groups.put(new Integer(group), members);
		}
		members.addElement(this);
		last = this;
	}

	public boolean isSelected() {
		return checked;
	}

	/**
	 * Makes this row the chosen one of its group.
	 */
	public void save() {
		for (int i = 0; i < members.size(); i++) {
			SavedChoice choice = (SavedChoice) members.elementAt(i);
			// Exactly one row of the group ends up checked, the one saved.
			choice.checked = choice == this;
		}
		Settings.getInstance().setInt(group, value);
	}

	/**
	 * Checks the row of the group whose value is the one stored under the group id.
	 */
	public static void restore(int group) {
		// With nothing stored the value 0 is used, so a row of value 0 is checked; if no row has
		// the stored value, none is. The group must already have been made by the constructor.
		int stored = Settings.getInstance().getInt(group, 0);
		Vector members = (Vector) groups.get(new Integer(group));
		for (int i = 0; i < members.size(); i++) {
			SavedChoice choice = (SavedChoice) members.elementAt(i);
			choice.checked = choice.value == stored;
		}
	}

	public void select() {
		// Saving first lets the listener see the new check state and the stored value.
		save();
		if (listener != null) {
			listener.onChanged(this);
		}
	}
}
