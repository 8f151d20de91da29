/*
 * Shows a date as formatted text and edits it on a separate Form holding a DateField. The
 * constructor picks the starting time from mode and stores it in data. select opens the form.
 * commandAction writes the picked time back to data and text, then returns to the previous screen.
 */
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A list item that displays and edits a date value represented using a single
 * input field
 */
public final class DateItem extends TextItem implements CommandListener {

	private DateField dateField;

	private long timeMillis = 0;

	/**
	 * mode 1 truncates the current time to a whole multiple of 86400000 ms since the epoch. Mode 2
	 * goes one such day back, and mode 3 moves to the last millisecond of that day. Any other mode
	 * keeps the current time. Example: 90000000 becomes 86400000 for mode 1, 0 for mode 2 and
	 * 172799999 for mode 3.
	 */
	public DateItem(int key, int mode) {
		super("", key);
		long time = TimeUtil.currentTimeMillis();
		if (mode == 1) {
			time = time / 86400000L * 86400000L;
		} else if (mode == 2) {
			time = time / 86400000L * 86400000L;

			time -= 86400000L;
		} else if (mode == 3) {
			time = time / 86400000L * 86400000L;

			time += 86399999L;
		}
		// data always holds the time as a Long in milliseconds; select reads it back to preset the
		// DateField.
		this.data = new Long(time);
		text = TimeUtil.formatPattern(time, StringTable.getStringById(2001));
	}

	public final void select() {
		super.select();
		Form form = new Form(StringTable.getStringById(key));
		dateField = new DateField("", DateField.DATE_TIME);
		Date date = new Date(((Long) data).longValue());
		if (date.toString().indexOf("UTC") >= 0) {
			date = new Date(((Long) data).longValue());
		}
		dateField.setDate(date);
		form.append(dateField);

		form.setCommandListener(this);
		form.addCommand(new Command("OK", Command.OK, 1));
		form.addCommand(new Command("Back", Command.CANCEL, 2));
		Navigator.instance.setCurrent(form);
		form.setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {

		// Priority 1 matches only the OK command added in select, so Back (priority 2) leaves data
		// and text unchanged and only navigates back.
		if (c.getPriority() == 1) {
			Date d1 = dateField.getDate();

			String s = d1.toString();
			int pos = s.indexOf("UTC");

			long time = d1.getTime();

			text = TimeUtil
					.formatPattern(time, StringTable.getStringById(2001));

			this.data = new Long(time);

		}
		Navigator.instance.goBack();

	}

}
