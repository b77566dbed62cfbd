/*
 * Billing error singleton with the code purchaseIsPending, the same code SayPayPending uses, so
 * the two differ only by type.
 */
package pellevan.saykit.core;

public final class PreviousPaymentStillPending extends BillingError {
    public static final PreviousPaymentStillPending INSTANCE = new PreviousPaymentStillPending();

    public PreviousPaymentStillPending() {
        super("purchaseIsPending");
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Equality is by type alone, matching the fixed hashCode, so every instance equals
        // INSTANCE.
        if (!(obj instanceof PreviousPaymentStillPending)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "PreviousPaymentStillPending";
    }

    @Override
    public final int hashCode() {
        return -1024688020;
    }
}
