package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

/**
 * Go by the return types: getClock yields a SessionState and getDispatchers a ConfigProvider.
 */
public interface AppDependencies {
    Logger getLogger();

    AnalyticsTracker getStore();

    SessionState getClock();

    CoroutineScope getScope();

    ConfigProvider getDispatchers();
}
