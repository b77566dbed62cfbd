/*
 * Billing error for a purchase that is still pending, with one shared instance. Its toString gives
 * GooglePending, while the code text passed to BillingError is purchaseIsPending.
 */
package pellevan.saykit.core;

public final class PurchasePendingError extends BillingError {
    public static final PurchasePendingError instance = new PurchasePendingError();

    public PurchasePendingError() {
        super("purchaseIsPending");
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Only the class is checked, so every instance equals the shared one and hashCode stays a
        // constant to match.
        if (!(obj instanceof PurchasePendingError)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "GooglePending";
    }

    @Override
    public final int hashCode() {
        return -1277315444;
    }
}
