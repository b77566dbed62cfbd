/*
 * getSessionState here returns an Observer rather than the SessionState type that AppDependencies
 * uses.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

/**
 * Services for purchase code.
 */
public interface SdkComponents {
    PurchaseStoreHolder getPurchaseStoreHolder();

    ErrorReporter getErrorReporter();

    Logger getLogger();

    ProductDetailsSource getProductDetailsSource();

    DispatcherProvider getDispatcherProvider();

    CoroutineScope getScope();

    Observer getSessionState();
}
