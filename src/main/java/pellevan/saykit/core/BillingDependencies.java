/*
 * Lists the getters that BillingManager takes from its SdkContext through interface delegation:
 * its billingService, connectivity, scope, reconfirmationHelper, dispatchers, logger and
 * purchaseEvents come from these.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

/**
 * What the billing manager and the purchase validator take from the container.
 */
public interface BillingDependencies {
    GoogleBillingService getBillingService();

    ConnectionMonitor getConnectivity();

    CoroutineScope getScope();

    BillingReconfirmationHelper getReconfirmationHelper();

    CoroutineDispatchers getDispatchers();

    Logger getLogger();

    PurchaseEventsImpl getPurchaseEvents();
}
