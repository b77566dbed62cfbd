package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

/**
 * Supplies the app-wide coroutine scope and the logger to classes that delegate to it.
 */
public interface ScopeProvider {
    CoroutineScope getAppScope();

    Logger getLogger();

    // The scope, as the support page calls it.
    default CoroutineScope scope() {
        return getAppScope();
    }
}
