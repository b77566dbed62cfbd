/*
 * Declares what an ad runtime component reaches for: the ad API and its events, manager, settings,
 * storage and tracker. It also covers logging, session tracking, experiments, config, a coroutine
 * scope and time helpers. Every dependency comes through a getter, so the implementer decides
 * whether each call returns a shared or a new object.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

public interface RuntimeDeps {
    AdApi getAdApi();

    AdEvents getAdEvents();

    AdManager getAdManager();

    AdSettings getAdSettings();

    AdStorage getAdStorage();

    AdTracker getAdTracker();

    Logger getLogger();

    AnalyticsTracker getEventLogger();

    SessionTracker getSessionTracker();

    ExperimentSource getExperiments();

    ConfigProvider getConfigProvider();

    /**
     * Supplied from outside, so work launched on this scope lasts as long as that scope does.
     */
    CoroutineScope getScope();

    CurrentDuration getCurrentDuration();

    TimeDiffer getTimeDiffer();

    // The interstitial loader's own parts: floors, Amazon bids, report keys and its sub-loaders.
    LiveUpdatesSource getLiveUpdates();

    AmazonAdLoader getAmazonAds();

    DefaultReportKeyBuilder getReportKeyBuilder();

    InterstitialPostBiddingLoader getPostBiddingLoader();

    InterstitialPreBiddingLoader getPreBiddingLoader();

    InterstitialAdLoader getLiteLoader();
}
