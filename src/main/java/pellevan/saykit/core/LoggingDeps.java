/*
 * Supplies a component with the logger, event logger and network.
 */
package pellevan.saykit.core;

public interface LoggingDeps {
    Logger getLogger();

    AnalyticsTracker getEventLogger();

    Network getNetwork();
}
