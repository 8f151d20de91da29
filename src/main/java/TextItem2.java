import javax.microedition.lcdui.Graphics;

public class TextItem2 extends TextItem
{
  private String text2;
  private int lineHeight;
  private int layout;
  private int labelWidth;
  private int valueWidth;

  private boolean useResource = false;

  protected int resourceId;

  public static void addText(ItemListCanvas list, int descr, String text)
  {
    // The value stays on the label's line only if its width plus 10 pixels is narrower than the
    // view. Otherwise the label goes first and the text wraps below it.
    boolean sameLine = TextItem.font.stringWidth(text) + 10 < ItemListCanvas.getViewWidth();

    if (sameLine)
      list.addItem(new TextItem2(descr, text));
    else
    {
      list.addItem(Labels.label(descr));
      list.addItem(new WrappedText(text));
    }
  }

  public static void addTextById(ItemListCanvas list, int descr, int textResourceId)
  {
    list.addItem(new TextItem2(descr, textResourceId));
  }

  private TextItem2(int descr, String text)
  {
    super(StringTable.getStringById(descr), 0);
    text2 = text;
    measure();
  }

  protected TextItem2(int descr, int textResourceId)
  {
    super(StringTable.getStringById(descr), 0);

    useResource = true;
    resourceId = textResourceId;
    measure();
  }

  /**
   * The local text2 shadows the field, so resource-backed items measure their current resource
   * value.
   */
  private void measure()
  {
    String text2 = getText();

    labelWidth = font.stringWidth(text) + textX;
    valueWidth = font.stringWidth(text2) + 5;

    lineHeight = font.getHeight() + 2;
    // Resetting layout to 0 makes the next getHeight or paint choose between one and two lines
    // again.
    layout = 0;
  }

  protected final int getHeight()
  {
    if (layout == 0)
    {
      // The layout is 2 (value on a second line) when label plus value is wider than the view. The
      // base height is multiplied by it.
      layout = ((labelWidth + valueWidth) > ItemListCanvas.getViewWidth()) ? 2 : 1;
    }

    return super.getHeight() * layout;
  }

  protected String getText()
  {
    return useResource ? Settings.getInstance().getString(resourceId) : text2;
  }

  protected final void paint(Graphics g, int yOffset, int width, boolean hasFocus)
  {
    // Measuring again on every paint picks up resource text that changed since construction.
    measure();

    if (layout == 0)
      layout = ((labelWidth + valueWidth) > ItemListCanvas.getViewWidth()) ? 2 : 1;

    super.paint(g, yOffset, width, hasFocus);

    int vW = ItemListCanvas.getViewWidth();

    // On two-line layout the value is drawn one lineHeight lower, right-aligned to the view.
    if (layout == 2)
      g.drawString(getText(), vW - rightPad - leftPad - 2, yOffset + lineHeight + 1, Graphics.TOP | Graphics.RIGHT);
    else
      g.drawString(getText(), vW - rightPad - leftPad - 2, yOffset + 1, Graphics.TOP | Graphics.RIGHT);
  }
}
