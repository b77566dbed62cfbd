package pellevan.saykit.core;

/**
 * Reports ad revenue as a purchase; FbRevenueReporter implements it.
 */
public interface RevenueReporter {
    void reportPurchaseRevenue(double revenue);
}
