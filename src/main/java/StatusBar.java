/*
 * Lazily created singleton bar that paints a status strip. A colored band covers the left 70% and
 * ends with a settings label, followed by counts of unsent and pending payments in two 15%
 * columns. releaseData drops the singleton and the store, so the next getInstance builds a fresh
 * bar with colorIndex back at 0.
 */
import javax.microedition.lcdui.Graphics;

public final class StatusBar extends Bar
{
  private PaymentStore store;

  public int colorIndex = 0;

  private StatusBar() {
  }

  public static StatusBar getInstance() {
    if (instance == null) {
      instance = new StatusBar();
      instance.store = PaymentStore.getInstance();
    }

    return instance;
  }

  public void releaseData() {
    instance = null;
    store = null;
    colorIndex = 0;
  }

  private static StatusBar instance;

  private static final int[] colors = {
    0xccffcc, 0xccccff, 0xffcccc, 0xcccccc
  };

  protected final void paint(Graphics g, int x, final int w, boolean hasFocus)
  {
    int h = getHeight();
    g.setClip(0, x, w, h);

    g.setColor(headerBackground);
    g.fillRect(0, x, w, h);

    // colorIndex has to stay within 0 to 3, the range of colors.
    g.setColor(colors[colorIndex]);

    int coloredW = w * 70 / 100;

    g.fillRect(0, x, coloredW, h);

    // This baseline centers BOTTOM-anchored text: with h 20 and a font height of 14, y is 17, so
    // the text spans 3 to 17.
    int y = (h + TextItem.font.getHeight()) >> 1;

    String label = Settings.getInstance().getString(1007);
    int xx = coloredW - TextItem.font.stringWidth(label) - 2;

    g.setColor(0x0);
    g.drawString(label, xx, y, Graphics.BOTTOM|Graphics.LEFT);

    xx = coloredW;

    int coloredW2 = w * 15 / 100;
    String number = Integer.toString(store.getUnsentPayments().length);
    g.drawString(number, xx + (coloredW2 - TextItem.font.stringWidth(number)) / 2, y, Graphics.BOTTOM | Graphics.LEFT);

    xx += w * 15 / 100;
    int coloredW3 = w * 15 / 100;
    number = Integer.toString(store.getPendingPayments().length);
    g.drawString(number, xx + (coloredW3 - TextItem.font.stringWidth(number)) / 2, y, Graphics.BOTTOM | Graphics.LEFT);

    g.setColor(0x0);
    g.drawLine(0, h - 1, w, h - 1);
  }
}
