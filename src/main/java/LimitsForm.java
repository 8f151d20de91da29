/**
 * Edits four amount thresholds that must rise from minimum through confirmBelow and confirmAbove
 * to maximum. Command 149 checks that order, then reports command 6 to the listener or shows an
 * error text form. Command 148 zeroes all four fields, and other commands pass on unchanged.
 */
public final class LimitsForm extends ItemListCanvas 
    implements SelectionListener {
 
    public LimitsForm(SelectionListener parent) {
        super(parent);
        header = new Bar(StringTable.getStringById(22));
        setFooter(new ActionItem(
        Labels.command(149), 
        Labels.command(148), this));
        addItem(Labels.label(143));
        addItem(minimum = new AmountInput(143));
        addItem(Labels.label(144));
        addItem(confirmBelow = new AmountInput(144));
        addItem(Labels.label(145));
        addItem(confirmAbove = new AmountInput(145));
        addItem(Labels.label(146));
        addItem(maximum = new AmountInput(146));
    }
    
    //! Threshold amount fields
    public AmountInput minimum;
    public AmountInput confirmBelow;
    public AmountInput confirmAbove;
    public AmountInput maximum;
    
    public final void onSelect(int code, Object item) {
        if (code == 149) {
            // Equal neighbours pass, so 100, 200, 200, 1000 is accepted while 100, 50, 500, 1000
            // is rejected.
            if(  minimum.amount.amount <= confirmBelow.amount.amount
            && confirmBelow.amount.amount <= confirmAbove.amount.amount
            && confirmAbove.amount.amount <= maximum.amount.amount) 
            {
                super.listener.onSelect(6, null);
            }
            else {
                Navigator.instance.setCurrent(
                    Labels.textForm(
                    StringTable.getStringById(150)));
            }
        }
        else if (code == 148) {
            // All zeros satisfy the ordering check, so a reset form can be confirmed as it is.
            minimum.setAmount(0L);
            confirmBelow.setAmount(0L);
            confirmAbove.setAmount(0L);
            maximum.setAmount(0L);
        }
        else {
            super.listener.onSelect(code, item);
        }
    }
}
