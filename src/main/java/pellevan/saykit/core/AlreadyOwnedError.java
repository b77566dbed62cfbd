/*
 * Billing error for an item the user already owns, with one shared instance and itemAlreadyOwned
 * as the code text given to BillingError.
 */
package pellevan.saykit.core;

public final class AlreadyOwnedError extends BillingError {
    public static final AlreadyOwnedError instance = new AlreadyOwnedError();

    public AlreadyOwnedError() {
        super("itemAlreadyOwned");
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Equality depends only on the class, so a new instance equals the shared one, and
        // hashCode returns a constant to match.
        if (!(obj instanceof AlreadyOwnedError)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "AlreadyOwned";
    }

    @Override
    public final int hashCode() {
        return -220353025;
    }
}
