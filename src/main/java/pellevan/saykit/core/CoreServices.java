/*
 * Supplies a component with the analytics context, the event repository and a coroutine scope.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

public interface CoreServices {
    AnalyticsContext getAnalyticsContext();

    EventRepository getEventRepository();

    CoroutineScope getScope();
}
