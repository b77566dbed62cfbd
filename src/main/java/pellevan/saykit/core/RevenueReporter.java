package pellevan.saykit.core;

/**
 * Marker interface with no members; FbRevenueReporter implements it.
 */
public interface RevenueReporter {
}
