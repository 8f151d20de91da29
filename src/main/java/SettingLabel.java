/**
 * A row showing a settings value between a prefix and a suffix. The value is read again on every
 * paint, so the row follows changes to the setting.
 */
public class SettingLabel extends TextItem {

	private int settingKey;
	private String prefix;
	private String suffix;

	public SettingLabel(int settingKey, int key, String prefix, String suffix) {
		// The first text leaves the value out; refreshText() puts it in before each paint.
		super(prefix + suffix, key);
		this.settingKey = settingKey;
		this.prefix = prefix;
		this.suffix = suffix;
	}

	protected void refreshText() {
		text = prefix + Settings.getInstance().getString(settingKey) + suffix;
	}
}
