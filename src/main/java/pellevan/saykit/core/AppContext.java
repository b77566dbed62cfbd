package pellevan.saykit.core;

/**
 * Logger, event sink and config provider exposed under getAnalytics.
 */
public interface AppContext {
    Logger getLogger();

    AnalyticsTracker getEventSink();

    ConfigProvider getAnalytics();
}
