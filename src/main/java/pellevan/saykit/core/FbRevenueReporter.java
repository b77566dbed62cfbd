/*
 * Logs an amount as a Facebook purchase in USD, gated on each call by runtime flags read from
 * ConfigStore.
 */
package pellevan.saykit.core;

public final class FbRevenueReporter implements RevenueReporter {

    public FbRevenueReporter()
    {
    }

    public final void reportPurchaseRevenue(double d) {
        String key = FbRevenueSession.sessionRevenueKey;
        float revenue = (float) d;
        // Nothing happens unless disable_fb_purchase_manager is not 1, fb_purchase_ads_revenue is
        // 1, and the amount after narrowing to float is above zero.
        if (ConfigStore.getConfig().getRuntime().getDisable_fb_purchase_manager() != 1
                && ConfigStore.getConfig().getRuntime().getFb_purchase_ads_revenue() == 1 && revenue > 0.0F) {
            // In session mode the revenue is accumulated and stored instead of being logged right away
            if (ConfigStore.getConfig().getRuntime().getFb_purchase_ads_revenue_session() > 0) {
                // The running total lives in the static FbRevenueSession.sessionRevenue and is
                // saved under sessionRevenueKey; for example, 0.5 then 0.25 stores 0.75.
                float total = FbRevenueSession.sessionRevenue += revenue;
                SessionPrefs.INSTANCE.putFloat(FbRevenueSession.sessionRevenueKey, total);
                return;
            }
            FbPurchaseLogger.logPurchase(revenue, "USD");
        }
    }
}
