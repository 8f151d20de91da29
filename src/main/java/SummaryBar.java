import java.util.Vector;

public final class SummaryBar extends Bar {
    
    /**
     * Shows cancelable status-2 payments against all cancelable payments, as count and sum for
     * each, rebuilt on every paint.
     */
    protected final void refreshText() {
        PaymentBase b;
        PaymentBase[] temp;
        PaymentStore store = PaymentStore.getInstance();
        temp = PaymentStore.toArray(store.payments);
        
        Vector vector = new Vector();
        for (int i = 0; i < store.payments.size(); i++) {
            if ((b = (PaymentBase)store.payments.elementAt(i)).getStatus() 
            == 2) {
                vector.addElement(b);
            }
        }
        PaymentBase[] temp2 = PaymentStore.toArray(vector);
        
        long charges_sum = 0L;
        long charges_sum2 = 0L;
        
        int count = 0;
        int count2 = 0;
        
        for (int i = 0; i < temp.length; i++) {
            if (temp[i].isCancelable()) {
                count++;
                charges_sum += temp[i].getAmountValue();
            }
        }
        for (int i = 0; i < temp2.length; i++) {
            if (temp2[i].isCancelable()) {
                count2++;
                charges_sum2 += temp2[i].getAmountValue();
            }
        }

            text = count2 + " / " + count + " : " + 
            CurrencyFormat.formatAmount(charges_sum2) +
            StringTable.getStringById(175)
            + " / " + CurrencyFormat.formatAmount(charges_sum) +
            StringTable.getStringById(175);
    }
    
}
