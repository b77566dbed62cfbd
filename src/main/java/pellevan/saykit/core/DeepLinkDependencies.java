/*
 * The four services DeepLinkHandler reads: logging, settings with the app key and link format,
 * event tracking, and a scope.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

/**
 * What the deep-link handler takes from the container.
 */
public interface DeepLinkDependencies {
    Logger getLogger();

    DeepLinkSettings getSettings();

    AnalyticsTracker getAnalyticsTracker();

    CoroutineScope getScope();
}
