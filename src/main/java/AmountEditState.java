/**
 * Editing state for a money amount typed on a keypad, held as a long and shown through
 * CurrencyFormat.formatGrouped. Outside fraction entry, digits go in and come out just before the
 * last getFractionWidth characters, and the cursor rests there. In fraction entry the cursor sits
 * at the end and digits shift in from the right. getText and each edit method recompute cursor.
 */
public final class AmountEditState {
  
  public long amount;
  int cursor;
  boolean entering;
  
  public AmountEditState() {
    cursor = 0;
    entering = false;
  }

  public void setAmount(long newAmount) {
    // A value whose grouped text exceeds 13 characters is ignored, and the old amount stays.
    if (CurrencyFormat.formatGrouped(newAmount).length() <= 13)
      amount = newAmount;
  }
  
  public String getText() {
    String text = CurrencyFormat.formatGrouped(amount);
    if (entering) {
      cursor = text.length();
    } else {
      cursor = text.length() - CurrencyFormat.getFractionWidth();
    }
    return text;
  }
  
  public int enterFraction() {
    if (CurrencyFormat.getFractionWidth() > 0) {
      entering = true;
    }
    cursor = getText().length();
    return cursor;
  }
  
  public int backspace() {
    StringBuffer text = new StringBuffer(CurrencyFormat.formatGrouped(amount));
    if (entering) {
      // When no fractional part is left, backspace leaves fraction entry instead of deleting.
      if (amount % CurrencyFormat.scale() == 0) {
        return endEntry();
      } else {
        text.insert(text.length() - CurrencyFormat.getFractionWidth() + 1, '0');
        cursor = text.length();
      }
    } else {
      text.deleteCharAt(text.length() - CurrencyFormat.getFractionWidth() - 1);
      cursor = text.length() - CurrencyFormat.getFractionWidth();
    }
    amount = CurrencyFormat.parseAmount(text.toString());
    return cursor;
  }

  public int endEntry() {
    entering = false;
    cursor = getText().length() - CurrencyFormat.getFractionWidth();
    return cursor;
  }

  public int append(char ch) {
    StringBuffer text = new StringBuffer(CurrencyFormat.formatGrouped(amount));
    if (entering) {
      text.deleteCharAt(text.length() - CurrencyFormat.getFractionWidth() + 1);
      text.append(ch);
      cursor = text.length();
    } else {
      // Once the text reaches 12 characters, a further digit is dropped.
      if (text.length() < 12) {
        text.insert(text.length() - CurrencyFormat.getFractionWidth(), ch);
      }
      cursor = text.length() - CurrencyFormat.getFractionWidth();
    }
    amount = CurrencyFormat.parseAmount(text.toString());
    return cursor;
  }

}
