/*
 * Lets the tracker be built against any provider of its four collaborators.
 */
package pellevan.saykit.core;

/**
 * What PlayerPrefsTracker takes from the container.
 */
public interface PlayerPrefsDependencies {
    FileStorage getStorage();

    AppSettings getAppSettings();

    Logger getLogger();

    AnalyticsTracker getEventSink();
}
