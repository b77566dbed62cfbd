/*
 * The logger, coroutine scope and settings that a consumer takes from the container.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

public interface ScopedDependencies {
    Logger getLogger();

    CoroutineScope getScope();

    Settings getSettings();
}
