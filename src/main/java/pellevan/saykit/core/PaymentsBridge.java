/*
 * getDependencies returns a PaymentsBridge again, so callers can reach the bridge through a nested
 * object.
 */
package pellevan.saykit.core;

import com.google.gson.Gson;

/**
 * What the payments state answer takes: the billing manager and the Gson it writes with.
 */
public interface PaymentsBridge {
    PaymentsBridge getDependencies();

    BillingFacade getBillingManager();

    Gson getJsonSerializer();
}
