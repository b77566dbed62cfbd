/*
 * Joins four container interfaces and adds the getters billing pieces read. Several are second
 * names for one kind of part: two give the billing service, two the dispatchers and two the
 * analytics tracker.
 */
package pellevan.saykit.core;

/**
 * The billing part of the container, as its pieces read it: each names the part under its own
 * holder (dependencies, services, context, host) and reads these getters on it.
 */
public interface BillingParts extends AppComponent, PurchaseDeps, BillingHost, PaymentsBridge {
    CoroutineDispatchers getDispatchers();

    BillingParts getHost();

    GoogleBillingService billingService();

    GoogleBillingService getProductsApi();

    IapReporter getErrorReporter();

    DialogHostImpl getDialogHost();

    ActivityTracker getActivityTracker();

    CoroutineDispatchers getCoroutineDispatchers();

    AnalyticsTracker getEvents();

    AnalyticsTracker getAnalyticsTracker();
}
