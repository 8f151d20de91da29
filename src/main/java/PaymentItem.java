/*
 * Draws one payment as a selectable list row: a status icon, a label naming the provider and
 * recipient or the agent, and the formatted amount at the right. The constructor works out all
 * text, widths and the row height once, and paint only lays them out.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PaymentItem extends ListItem
{
  private int fontHeight;
  private int subtitleWidth;

  private Image icon;
  private String label;
  private String subtitle;

  private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  public PaymentItem(PaymentBase txn, int key)
  {
    this.key = key;
    selectable = true;
    data = txn;

    icon = ImageCache.loadImage("/ps/" + txn.getStatus() + ".png");

    // isCancelable decides the cast to PaymentRequest. Cancelable transactions show the provider
    // and recipient, others show string 183 and the agent name.
    this.label = txn.isCancelable() ? Labels.providerName( ((PaymentRequest)txn).serviceId ) :
                 StringTable.getStringById(183) + " " + Labels.agentName(txn.agentId);

    String recipient = txn.isCancelable() ? ((PaymentRequest)txn).recipientName : null;
    if (recipient != null)
      label = label + " " + recipient;

    subtitle = CurrencyFormat.formatAmount(txn.getAmount()) + StringTable.getStringById(175);

    subtitleWidth = font.stringWidth(subtitle);
    fontHeight = font.getHeight() + 2;

    int rowHeight = fontHeight;
    // The row is the font height plus 2, and it grows to the icon height plus 2 when the icon is
    // taller.
    if (icon != null && icon.getHeight() > rowHeight)
      rowHeight = icon.getHeight() + 2;

    height = rowHeight;
  }

  protected final void paint(Graphics g, int yOffset, int width, boolean hasFocus)
  {
    g.setClip(0, yOffset, width, getHeight());

    g.setColor(hasFocus ? 0xff9900 : 0xffffff);
    g.fillRect(0, yOffset, width, getHeight());

    g.setColor(0x000000);
    g.setFont(font);
    int labelX = 2;

    if (icon != null)
    {
      g.drawImage(icon, 2 + 0, yOffset + (getHeight() / 2), Graphics.VCENTER | Graphics.LEFT);
      labelX += icon.getWidth() + 2;
    }

    g.drawString(subtitle, width - 3, (yOffset + getHeight() / 2) - (fontHeight / 2), Graphics.TOP | Graphics.RIGHT);
    // Clipping before the label keeps a long label from drawing over the amount.
    g.setClip(0, yOffset, width - subtitleWidth - 2, getHeight());
    g.drawString(label, labelX, (yOffset + getHeight() / 2) - (fontHeight / 2), Graphics.TOP | Graphics.LEFT);
  }
}
