/*
 * Joins BillingDependencies with Stores.BillingContext and adds getters for dispatchers,
 * connection, confirmer, storage and billing component; implementers supply them all.
 */
package pellevan.saykit.core;

/**
 * What the Google billing service and the reconfirmation helper take from the container: the
 * store connection, the purchase storage and the other billing parts.
 */
public interface BillingServices extends BillingDependencies, Stores.BillingContext {
    CoroutineDispatchers getCoroutineDispatchers();

    BillingConnection getBilling();

    PurchaseConfirmer getPurchaseConfirmer();

    PurchaseStorage getPurchaseStore();

    BillingComponent getBillingParts();
}
