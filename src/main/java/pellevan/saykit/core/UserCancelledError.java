/*
 * Billing error for a purchase the user cancelled, with one shared instance and userCancelled as
 * the code text given to BillingError.
 */
package pellevan.saykit.core;

public final class UserCancelledError extends BillingError {
    public static final UserCancelledError instance = new UserCancelledError();

    public UserCancelledError() {
        super("userCancelled");
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Equality checks only the class, so any instance matches the shared one and hashCode is
        // fixed to agree.
        if (!(obj instanceof UserCancelledError)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "Canceled";
    }

    @Override
    public final int hashCode() {
        return -1073634709;
    }
}
