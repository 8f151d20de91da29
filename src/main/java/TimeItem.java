/**
 * Shows a timestamp setting as the time of day when today, as a date otherwise, and empty when 0.
 */
public final class TimeItem extends LabelValueItem
{
  public TimeItem(int labelId, int settingKey)
  {
    super(labelId, settingKey);
  }

  protected String getText()
  {
    long ts = Settings.getInstance().getLong(settingKey, 0l);
    String res = StringTable.EMPTY;

    if (ts != 0l)
    	res = TimeUtil.isToday(ts) ? TimeUtil.formatTime(ts) : TimeUtil.formatDate(ts);
    return res;
  }
}
