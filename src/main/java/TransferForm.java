/**
 * Takes an amount to send to one agent, showing the agent's name and three settings above the
 * input. Command 179 reports 184 for amounts below 1, and otherwise reports 179 with a new
 * PaymentBase for the agent. destroy wipes the amount before the base teardown.
 */
public final class TransferForm extends ItemListCanvas 
    implements SelectionListener {
    
    private AmountInput amount;   
    private Agent agent;
    
    public final void destroy() {
        agent = null;
        // The null check lets destroy run twice, since amount is cleared after the first run.
        if (amount != null) {
            amount.setAmount(0L);
            amount.releaseData();
        }
        amount = null;
        super.destroy();
    }
    
    public TransferForm(SelectionListener listener, Agent agent) {
        super(listener);
        //! Initialize menu
        header = StatusBar.getInstance();
        setFooter(new ActionItem(
        Labels.command(179), 
        Labels.okCommand(), this));
        String agName = agent.name;
        // A missing or empty name falls back to the id in brackets, such as [7].
        if (agName == null || agName.length() == 0) {
            agName = "[" + agent.id + "]";
        }
        
        LabelValueItem.addText(this, 183, agName);
        LabelValueItem.addSetting(
            this, 10,
            1026);
        LabelValueItem.addSetting(
            this, 40,
            1027);
        LabelValueItem.addSetting(
            this, 41,
            1028);

        addItem(Labels.label(182));
        addItem(amount = new AmountInput(-1));
        this.agent = agent;
    }
    
    public final void onSelect(int code, Object item) {
        if (code == 179) {
            if (amount.amount.amount < 1L) {
                super.listener.onSelect(184, null);
                return;
            }
            super.listener.onSelect(code, new PaymentBase(agent.id, 
                amount.amount.amount, 643, null));
        }
        else {
            super.listener.onSelect(code, item);
        }
    }
}
