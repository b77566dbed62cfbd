/*
 * Billing error singleton with the code purchaseIsPending, which it shares with
 * PreviousPaymentStillPending; the type tells the two apart.
 */
package pellevan.saykit.core;

public final class SayPayPending extends BillingError {
    public static final SayPayPending INSTANCE = new SayPayPending();

    public SayPayPending() {
        super("purchaseIsPending");
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Equality by type only, consistent with the fixed hashCode.
        if (!(obj instanceof SayPayPending)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "SayPayPending";
    }

    @Override
    public final int hashCode() {
        return 323454856;
    }
}
