/**
 * Four threshold amounts that must rise or stay equal from first to fourth.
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
        addItem(threshold1 = new AmountInput(143));
        addItem(Labels.label(144));
        addItem(threshold2 = new AmountInput(144));
        addItem(Labels.label(145));
        addItem(threshold3 = new AmountInput(145));
        addItem(Labels.label(146));
        addItem(threshold4 = new AmountInput(146));
    }
    
    //! Threshold amount fields
    public AmountInput threshold1;
    public AmountInput threshold2;
    public AmountInput threshold3;
    public AmountInput threshold4;
    
    public final void onSelect(int code, Object item) {
        if (code == 149) {
            // Equal neighbours are allowed; 100, 100, 200, 300 passes, while 200, 100, 300, 400
            // shows string 150.
            if(  threshold1.amount.amount <= threshold2.amount.amount
            && threshold2.amount.amount <= threshold3.amount.amount
            && threshold3.amount.amount <= threshold4.amount.amount) 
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
            // Resets all four thresholds to zero, which always passes the order check.
            threshold1.setAmount(0L);
            threshold2.setAmount(0L);
            threshold3.setAmount(0L);
            threshold4.setAmount(0L);
        }
        else {
            super.listener.onSelect(code, item);
        }
    }
}
