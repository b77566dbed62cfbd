/*
 * Billing error for when the Google billing service disconnects, with one shared instance and
 * googleServiceDisconnected as the code text given to BillingError.
 */
package pellevan.saykit.core;

public final class GoogleDisconnectedError extends BillingError {
    public static final GoogleDisconnectedError instance = new GoogleDisconnectedError();

    public GoogleDisconnectedError() {
        super("googleServiceDisconnected");
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Any two instances are equal because only the class is checked, and hashCode returns a
        // fixed value to stay consistent with that.
        if (!(obj instanceof GoogleDisconnectedError)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "GoogleServiceDisconnected";
    }

    @Override
    public final int hashCode() {
        return 343131909;
    }
}
