/*
 * Singleton ElapsedTime for an unavailable duration: it reports 0 milliseconds, prints as
 * Unavailable and equals any UnavailableDuration, with a fixed hash code that matches that
 * equality.
 */
package pellevan.saykit.core;

public final class UnavailableDuration extends ElapsedTime {
    public static final UnavailableDuration INSTANCE = new UnavailableDuration();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UnavailableDuration)) {
            return false;
        }
        return true;
    }

    @Override
    public final long getMillis() {
        return 0;
    }

    @Override
    public final String toString() {
        return "Unavailable";
    }

    @Override
    public final int hashCode() {
        return 170004479;
    }
}
