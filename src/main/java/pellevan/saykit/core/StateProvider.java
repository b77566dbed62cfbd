/*
 * Read-only pair of getters; each implementation decides which tracker and which network it
 * returns.
 */
package pellevan.saykit.core;

/**
 * Event logger and network, as ProviderState forwards them.
 */
public interface StateProvider {
    AnalyticsTracker getEventLogger();

    Network getNetwork();
}
