/*
 * Gives the purchase request handler its Gson, its logger and its billing facade; getHost returns
 * a BillingHost.
 */
package pellevan.saykit.core;

import com.google.gson.Gson;

/**
 * What the purchase request handler takes: the Gson of the answers, the log and the billing
 * facade.
 */
public interface BillingHost {
    BillingHost getHost();

    Gson getGson();

    Logger getLogger();

    BillingFacade getBillingFacade();
}
