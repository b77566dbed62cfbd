/*
 * Nests two views: an empty marker type for reconfirmation, and a billing context that supplies
 * the logger and the coroutine scope for billing work.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

/**
 * The views the reconfirmation helper is made of.
 */
public interface Stores {
    /** Something that confirms failed purchase confirmations again. */
    interface ReconfirmationProvider {
    }

    /** The log and the scope the billing parts run in. */
    interface BillingContext {
        Logger getLogger();

        CoroutineScope getScope();
    }
}
