/*
 * Amount field on a list canvas that edits an AmountEditState from the keypad or through a system
 * TextBox. A positive storeKey ties the value to Settings: it is loaded at construction and
 * written back by setAmount and notifyChanged. Each edit also informs changeListener.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class AmountInput extends TextItem implements CommandListener {

  private Settings settings;
  public ItemChangeListener changeListener;
  public AmountEditState amount;
  private TextBox textBox;
  
  public AmountInput(int storeKey) {
    this(storeKey, new AmountEditState());
  }
  
  private AmountInput(int storeKey, AmountEditState amount) {
    super("", storeKey);
    this.amount = amount;
    super.selectable = true;
    super.height = getHeight() + 4;
    // For a storeKey of zero or below, settings stays null, which is why every later write checks
    // key > 0.
    if (storeKey <= 0) return;
    
    settings = Settings.getInstance();
    long savedAmount = settings.getLong(storeKey, 0);
    amount.setAmount(savedAmount);
    // Writes back the value that was accepted. A saved amount too long for setAmount leaves 0 in
    // place, so 0 is stored.
    settings.setLong(storeKey, amount.amount);
  }
  
  public void setAmount(long newValue) {
    amount.setAmount(newValue);
    if (key > 0) settings.setLong(key, amount.amount);
  }
  
  
  protected void paint(Graphics g, int ypos, int width, boolean selected) {
    super.text = amount.getText();
    super.paint(g, ypos, width, selected);
    
    int cw = ItemListCanvas.getViewWidth();
    g.setClip(0, ypos, cw, getHeight());
    g.drawRect(1, ypos + 1, cw - 3, getHeight() - 3);
    
    if (!selected) return;
    
    amount.getText(); // refreshes the cursor position
    // The caret goes after the width of the text's first cursor characters, 2 pixels inside the
    // frame.
    int cursorX = font.substringWidth(super.text, 0, amount.cursor);
    g.drawLine(cursorX + 2, ypos + 3, cursorX + 2, ypos + getHeight() - 4);
  }
  
  
  protected boolean handleRightSoftKey() {
    // Returning false on a zero amount lets the caller use the key for something else;
    // getRightLabel hides Clear in the same case.
    if (amount.amount == 0) {
      return false;
    } else {
      amount.backspace();
      notifyChanged();
      return true;
    }
  }
  
  
  protected int getRightLabel() {
    // Any nonzero amount offers Clear (string 10001) on the right soft key.
    return (amount.amount == 0) ? 0 : 10001;
  }
  
  
  protected boolean handleKey(int keyCode, int type) {
    super.handleKey(keyCode, type);
    // RIGHT and LEFT switch into and out of fraction entry.
    if (keyCode < 32 && type == Canvas.RIGHT) {      
      amount.cursor = amount.enterFraction();
    } else if (keyCode < 32 && type == Canvas.LEFT) {
      amount.cursor = amount.endEntry();
    } else if (keyCode == -8) {
      amount.cursor = amount.backspace();
      notifyChanged();
    } else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
      // KEY_NUM0 to KEY_NUM9 equal the codes of '0' to '9', so the cast yields the digit itself.
      amount.cursor = amount.append((char) keyCode);
      notifyChanged();
    } else if (keyCode == '*') {
      // Star multiplies the whole part by 1000 and keeps the fraction. With scale 100, 1250
      // becomes 1200000 + 50 = 1200050, and setAmount refuses the result if it is too long.
      long scale = CurrencyFormat.scale();
      amount.setAmount(amount.amount / scale * scale * 1000 + amount.amount % scale);
      notifyChanged();
    } else {
      return false;
    }
    return true;
  }
  
  
  private void notifyChanged() {
    if (key > 0) settings.setLong(key, amount.amount);
    if (changeListener != null) {
      amount.getText();
      changeListener.onItemChanged(this);
    }
  }

   
  protected void select() {
    super.select();
    textBox = new TextBox(StringTable.EMPTY, CurrencyFormat.formatDecimal(amount.amount),
      12, TextField.DECIMAL);
    textBox.setCommandListener(this);
    textBox.addCommand(new Command("OK", Command.OK, 1));
    textBox.addCommand(new Command("Back",
      Command.CANCEL, 2));
    Navigator.instance.setCurrent(textBox);
    textBox.setCommandListener(this);
  }
  

  public void commandAction(Command command, Displayable d) {
    // Priority 1 marks OK, so Back leaves the amount unchanged; both paths still go back and
    // notify.
    if (command.getPriority() == 1)
      amount.setAmount(CurrencyFormat.parseAmount(textBox.getString()));
    Navigator.instance.goBack();
    notifyChanged();
  }
  
}
