/**
 * Counts payments and sums their amount values; add returns this for chaining.
 */
final class Accumulator {
    long total = 0L;
    int count = 0;
        
    Accumulator add(PaymentBase o) {
        count++;
        total += o.getAmountValue();
        return this;
    }
};
