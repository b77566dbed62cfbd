/*
 * Only getters, so the container that implements it decides how each dependency is built and
 * whether instances are shared.
 */
package pellevan.saykit.core;

import com.google.gson.Gson;

import kotlinx.coroutines.CoroutineScope;

import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

/**
 * What a banner load controller takes from the container: log, scope, clock, floors, events,
 * Gson, the mediation and the Amazon bids.
 */
public interface AdDependencies {
    Logger getLogger();

    CoroutineScope getScope();

    CurrentDuration getCurrentDuration();

    TimeDiffer getTimeDiffer();

    /**
     * The floors come as the same LiveUpdatesSource type that the loaders in AdLoaderDependencies
     * read native updates from.
     */
    LiveUpdatesSource getFloorsProvider();

    AnalyticsTracker getAnalyticsTracker();

    Gson getGson();

    AppLovinMediation getAdSettings();

    AmazonAdLoader getAmazonAds();
}
