/**
 * Lists every stored payment under a SummaryBar header and opens a detail form when one is chosen.
 * Non-cancelable payments get a short agent summary. Cancelable ones are read as PaymentRequest
 * and get a full breakdown that may offer command 185. That command opens a confirmation form
 * whose command 187 is forwarded to the parent, while the chosen request waits in selectedPayment.
 */
public final class PaymentListScreen extends ItemListCanvas 
    implements SelectionListener {

    public PaymentListScreen(SelectionListener parent) {
        super(parent);
        //! Initialize menu
        header = new SummaryBar();
        setFooter(new ActionItem(
        Labels.command(75), 
        Labels.okCommand(), this));
        refresh();
    }
    
    /**
     * Clears and rebuilds the rows from the store, so it can run again after the store changes;
     * each row carries command 77 with its payment as context.
     */
    public final void refresh() {
        items.removeAllElements();
        PaymentBase[] payments;
        payments = PaymentStore.toArray(
            PaymentStore.getInstance().payments);
        // The empty-list label is added alone, since the loop then adds nothing.
        if (payments.length == 0) {
            addItem(Labels.label(78));
        }
        for (int i = 0; i < payments.length; i++) {
            PaymentBase o = payments[i];
            addItem(new PaymentItem(o, 77));
        }
    }
    
    private void showSummary(PaymentBase b) {
        ItemListCanvas f = new ItemListCanvas(this);
        f.header = new Bar(StringTable.getStringById(22));
        LabelValueItem.addText(f, 181, 
        String.valueOf(b.agentId));
        LabelValueItem.addText(f, 183, 
            Labels.agentName(b.agentId));
        LabelValueItem.addText(f, 55, 
            CurrencyFormat.formatAmount(b.getAmount()) +
            StringTable.getStringById(175));  
        // Status labels are string 97 plus the status, as in the Labels summary, so status 2 shows
        // string 99.
        LabelValueItem.addText(f, 69, 
            StringTable.getStringById(
                97 + b.getStatus()));
        // A result of 0 adds no error row; any other value is looked up through errorText.
        if (b.getResult() != 0) {
            LabelValueItem.addText(f, 74, 
            Labels.errorText(b.getResult()));
        }
        if (b.getComment() != null) {
            if (b.getComment().length() > 0) {
            LabelValueItem.addText(f, 56, 
                b.getComment());
            }
        }
        f.setFooter(Labels.commandBar(this));
        Navigator.instance.setCurrent(f);
    }
    
    /**
     * Static, so it outlives this screen and is visible to whatever handles command 187; it is set
     * only when the cancel command is offered.
     */
    public static PaymentRequest selectedPayment;
    
    public final void onSelect(int code, Object item) {
        if (code == 77) {
            //! Check if transaction cannot be canceled
            PaymentBase b = (PaymentBase)item;
            if (!b.isCancelable()) {
                showSummary(b);
                return;
            }
            // The cast relies on every cancelable payment being a PaymentRequest.
            PaymentRequest request = (PaymentRequest)b;
            long paid = request.getAmountValue();
            long credited = request.getAmount();
            String comment = request.getComment();
            ItemListCanvas f = new ItemListCanvas(this);
            f.header = new Bar(StringTable.getStringById(22));
            LabelValueItem.addText(f, 82, 
            Labels.providerName(request.serviceId));
            LabelValueItem.addText(f, 59, 
                request.recipientName);
            LabelValueItem.addText(f, 90, 
                TimeUtil.formatDateTime(request.getDate()));
            LabelValueItem.addText(f, 54, 
                CurrencyFormat.formatAmount(paid) +
                StringTable.getStringById(175));
            LabelValueItem.addText(f, 55, 
                CurrencyFormat.formatAmount(credited) +
                StringTable.getStringById(175)); 
            // The commission is the amount paid less the amount credited; for example 1000 less
            // 970 gives 30.
            LabelValueItem.addText(f, 63, 
                CurrencyFormat.formatAmount(paid - credited) +
                StringTable.getStringById(175));  
            if (comment != null) {
                    if (comment.length() > 0) {
                    LabelValueItem.addText(f, 56, 
                        comment);
                }
            }
            LabelValueItem.addText(f, 69, 
                StringTable.getStringById(
                    97 + request.getStatus()));
            if (request.getResult() != 0) {
                LabelValueItem.addText(f, 74, 
                Labels.errorText(request.getResult()));
            }
            // The cancel command is offered only when setting 408 is on and the status is 2; the
            // request is kept in selectedPayment for the later step.
            if (StringTable.getBooleanById(408, false)
            && 2 == request.getStatus()) {
                f.setFooter(new ActionItem(
                    Labels.command(185), 
                    Labels.okCommand(), this));
                selectedPayment = request;
            }
            else {
                f.setFooter(Labels.commandBar(this));
            }
            Navigator.instance.setCurrent(f);
        }
        else if (185 == code) {
            // The confirmation form reports to this screen, and its command 187 falls into the
            // final branch, reaching the parent listener unchanged.
            Navigator.instance.setCurrent(
            Labels.formWithButton(
                StringTable.getStringById(186),
                StringTable.getStringById(187), 
                187, this));
        }
        else {
            super.listener.onSelect(code, item);
        }
    }

}
