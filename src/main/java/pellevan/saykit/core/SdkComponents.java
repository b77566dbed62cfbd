package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

/**
 * Services for purchase code. Go by the return types, for example getNetworkClient returns an
 * ErrorReporter.
 */
public interface SdkComponents {
    PurchaseStoreHolder getAnalytics();

    ErrorReporter getNetworkClient();

    Logger getLogger();

    ProductDetailsSource getPurchases();

    DispatcherProvider getRepository();

    CoroutineScope getScope();

    Observer getSessionState();
}
