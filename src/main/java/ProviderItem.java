/**
 * Text item that takes its text from Settings under its key on each refresh; the right soft key
 * acts only when data is set.
 */
public final class ProviderItem extends TextItem
{
  public ProviderItem(int key)
  {
    super(StringTable.EMPTY, 94);
    Settings.getInstance().setObject(94, StringTable.getStringById(94));
  }

  protected boolean handleRightSoftKey()
  {
    return data != null;
  }

  protected int getRightLabel()
  {
    return (data == null) ? 0 : 10001;
  }

  protected void refreshText()
  {
    super.refreshText();
    text = Settings.getInstance().getString(key);
  }
}
