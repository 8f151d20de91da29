/*
 * Recomputes the header text from the payment store on every paint. It counts and sums only
 * cancelable payments, both overall and among those with status 2.
 */
import java.util.Vector;

public final class SummaryBar extends Bar {
    
    protected final void refreshText() {
        PaymentBase b;
        PaymentBase[] all;
        PaymentStore store = PaymentStore.getInstance();
        all = PaymentStore.toArray(store.payments);
        
        Vector vector = new Vector();
        for (int i = 0; i < store.payments.size(); i++) {
            if ((b = (PaymentBase)store.payments.elementAt(i)).getStatus() 
            == 2) {
                vector.addElement(b);
            }
        }
        PaymentBase[] completed = PaymentStore.toArray(vector);
        
        long total = 0L;
        long completedTotal = 0L;
        
        int count = 0;
        int completedCount = 0;
        
        for (int i = 0; i < all.length; i++) {
            // Non-cancelable payments count toward neither figure.
            if (all[i].isCancelable()) {
                count++;
                total += all[i].getAmountValue();
            }
        }
        for (int i = 0; i < completed.length; i++) {
            if (completed[i].isCancelable()) {
                completedCount++;
                completedTotal += completed[i].getAmountValue();
            }
        }

            // For example, cancelable payments of 100, 200 and 300, with only the 200 one at
            // status 2, give counts 1 / 3 and totals 200 / 600 before formatting.
            text = completedCount + " / " + count + " : " + 
            CurrencyFormat.formatAmount(completedTotal) +
            StringTable.getStringById(175)
            + " / " + CurrencyFormat.formatAmount(total) +
            StringTable.getStringById(175);
    }
    
}
