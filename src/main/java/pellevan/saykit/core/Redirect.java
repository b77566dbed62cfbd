/*
 * Billing error singleton with the code redirect.
 */
package pellevan.saykit.core;

public final class Redirect extends BillingError {
    public static final Redirect INSTANCE = new Redirect();

    public Redirect() {
        super("redirect");
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Equal to any Redirect, which keeps equals consistent with the constant hashCode.
        if (!(obj instanceof Redirect)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "Redirect";
    }

    @Override
    public final int hashCode() {
        return -1726605906;
    }
}
