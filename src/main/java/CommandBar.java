import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A bar showing a left and a right command. As the footer of a list canvas it is painted at the
 * bottom and the soft keys fire its commands; added to the list as a row it can be selected and
 * fires its left command, or its right one when there is no left command. A command fires the
 * code given as its priority.
 */
public class CommandBar extends ListItem {

	public static int bgColor = 0xFFFFFF;
	public static int fgColor = 0x000000;

	private Command left;
	private Command right;
	private SelectionListener listener;

	/** The labels shown and the codes fired; a null label means nothing is shown or fired */
	private String leftText;
	private String rightText;
	private int leftCode;
	private int rightCode;

	public CommandBar(Command left, Command right, SelectionListener listener) {
		this.left = left;
		this.right = right;
		this.listener = listener;
		selectable = true;
		// As a row, the bar reports the priority of the command it fires: left first, else right,
		// else 0.
		key = left != null ? left.getPriority() : (right != null ? right.getPriority() : 0);
		// One font line plus 2 pixels fits the top rule at y and the text at y + 1.
		height = TextItem.font.getHeight() + 2;
		// Labels start from the commands. A null command leaves that side blank, and its soft key
		// is not handled.
		setLeftLabel(0);
		setRightLabel(0);
	}

	/**
	 * Shows string id on the left and makes the left soft key fire id; 0 brings back the left
	 * command.
	 */
	public final void setLeftLabel(int id) {
		// The same id is both the string shown and the code fired, so an override must use an id
		// the listener handles.
		if (id != 0) {
			leftText = StringTable.getStringById(id);
			leftCode = id;
		} else if (left != null) {
			leftText = left.getLabel();
			leftCode = left.getPriority();
		} else {
			leftText = null;
			leftCode = 0;
		}
	}

	/**
	 * Shows string id on the right and makes the right soft key fire id; 0 brings back the right
	 * command.
	 */
	public final void setRightLabel(int id) {
		if (id != 0) {
			rightText = StringTable.getStringById(id);
			rightCode = id;
		} else if (right != null) {
			rightText = right.getLabel();
			rightCode = right.getPriority();
		} else {
			rightText = null;
			rightCode = 0;
		}
	}

	protected boolean handleLeftSoftKey() {
		// A blank side returns false, so the press is not consumed.
		if (leftText == null) {
			return false;
		}
		// Only the code identifies the action; data is always null.
		listener.onSelect(leftCode, null);
		return true;
	}

	protected boolean handleRightSoftKey() {
		if (rightText == null) {
			return false;
		}
		listener.onSelect(rightCode, null);
		return true;
	}

	protected void paint(Graphics g, int y, int width, boolean first) {
		int h = getHeight();
		g.setClip(0, y, width, h);
		// A true last argument paints the orange highlight, the same colour PaymentItem uses for
		// focus.
		g.setColor(first ? 0xff9900 : bgColor);
		g.fillRect(0, y, width, h);
		g.setColor(fgColor);
		g.drawLine(0, y, width, y);
		g.setFont(TextItem.font);
		if (leftText != null) {
			g.drawString(leftText, 2, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		if (rightText != null) {
			// Kept clear of the scroll bar drawn along the right edge of the list.
			g.drawString(rightText, width - 4, y + 1, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Drops the listener and commands. The labels and codes are left as they are.
	 */
	public void releaseData() {
		listener = null;
		left = null;
		right = null;
		super.releaseData();
	}
}
