/*
 * Single getter; each implementation chooses which tracker it returns as the store.
 */
package pellevan.saykit.core;

/**
 * Gives the analytics store, as DelegatingStoreProvider forwards it.
 */
public interface StoreProvider {
    AnalyticsTracker getStore();
}
