package pellevan.saykit.core;

/**
 * Logger, event sink and config provider.
 */
public interface AppContext {
    Logger getLogger();

    AnalyticsTracker getEventSink();

    ConfigProvider getConfigProvider();
}
