package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

/**
 * What the lifecycle tracker takes from the container.
 */
public interface AppDependencies {
    Logger getLogger();

    AnalyticsTracker getEventTracker();

    SessionState getSessionState();

    CoroutineScope getScope();

    ConfigProvider getConfigProvider();
}
