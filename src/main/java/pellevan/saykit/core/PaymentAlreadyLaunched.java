/*
 * Billing error singleton for a purchase started while another is in progress, with the code
 * purchaseInProgress.
 */
package pellevan.saykit.core;

public final class PaymentAlreadyLaunched extends BillingError {
    public static final PaymentAlreadyLaunched INSTANCE = new PaymentAlreadyLaunched();

    public PaymentAlreadyLaunched() {
        super("purchaseInProgress");
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Any instance equals any other, so a new object still matches INSTANCE, in line with the
        // constant hashCode.
        if (!(obj instanceof PaymentAlreadyLaunched)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "PaymentAlreadyLaunched";
    }

    @Override
    public final int hashCode() {
        return 405031798;
    }
}
