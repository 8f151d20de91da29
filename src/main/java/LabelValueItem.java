/*
 * Draws a label on the left and a right-aligned value, either on one line or with the value on a
 * second line when the two don't fit the view width. The value is a fixed string or, for
 * setting-backed items, is read from Settings by key each time getText runs, so subclasses can
 * override getText. measure caches the widths and resets layout, and getHeight or paint then works
 * out layout again from those widths.
 */
import javax.microedition.lcdui.Graphics;

public class LabelValueItem extends TextItem
{
  private String value;
  private int lineHeight;
  private int layout;
  private int labelWidth;
  private int valueWidth;

  private boolean useSetting = false;

  protected int settingKey;

  public static void addText(ItemListCanvas list, int labelId, String text)
  {
    // Text narrower than the view width minus 10 pixels goes into one item. For a 176-pixel view,
    // text 170 wide gives 180, which is not below 176, so a separate label and wrapped text are
    // added instead.
    boolean sameLine = TextItem.font.stringWidth(text) + 10 < ItemListCanvas.getViewWidth();

    if (sameLine)
      list.addItem(new LabelValueItem(labelId, text));
    else
    {
      list.addItem(Labels.label(labelId));
      list.addItem(new WrappedText(text));
    }
  }

  public static void addSetting(ItemListCanvas list, int labelId, int settingKey)
  {
    list.addItem(new LabelValueItem(labelId, settingKey));
  }

  private LabelValueItem(int labelId, String text)
  {
    super(StringTable.getStringById(labelId), 0);
    value = text;
    measure();
  }

  protected LabelValueItem(int labelId, int settingKey)
  {
    super(StringTable.getStringById(labelId), 0);

    useSetting = true;
    this.settingKey = settingKey;
    measure();
  }

  /**
   * The local value shadows the field, so setting-backed items measure their current setting
   * value.
   */
  private void measure()
  {
    String value = getText();

    labelWidth = font.stringWidth(text) + textX;
    valueWidth = font.stringWidth(value) + 5;

    lineHeight = font.getHeight() + 2;
    layout = 0;
  }

  protected final int getHeight()
  {
    if (layout == 0)
    {
      // Layout is 1 for one line and 2 when label plus value overflow the view, and the height
      // doubles in the second case.
      layout = ((labelWidth + valueWidth) > ItemListCanvas.getViewWidth()) ? 2 : 1;
    }

    return super.getHeight() * layout;
  }

  protected String getText()
  {
    return useSetting ? Settings.getInstance().getString(settingKey) : value;
  }

  protected final void paint(Graphics g, int yOffset, int width, boolean hasFocus)
  {
    // Measuring again on every paint picks up setting text that changed since construction.
    measure();

    if (layout == 0)
      layout = ((labelWidth + valueWidth) > ItemListCanvas.getViewWidth()) ? 2 : 1;

    super.paint(g, yOffset, width, hasFocus);

    int vW = ItemListCanvas.getViewWidth();

    if (layout == 2)
      g.drawString(getText(), vW - rightPad - leftPad - 2, yOffset + lineHeight + 1, Graphics.TOP | Graphics.RIGHT);
    else
      g.drawString(getText(), vW - rightPad - leftPad - 2, yOffset + 1, Graphics.TOP | Graphics.RIGHT);
  }
}
