/*
 * Hands the rewarded loader everything it reaches for, from logging, clocks and scope to its pre-
 * and post-bidding sub-loaders and the live-updates settings.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

/**
 * What the rewarded loader takes from the container: its sub-loaders, the Amazon bids, the
 * floors, the config and the current activity.
 */
public interface LoaderDependencies {
    Logger getLogger();

    CurrentDuration getCurrentDuration();

    CoroutineScope getScope();

    TimeDiffer getTimeDiffer();

    AnalyticsTracker getAnalyticsTracker();

    RemoteConfigStore getConfig();

    PostBiddingLoader getRewardedPostBiddingLoader();

    AdController getRewardedPreBiddingLoader();

    // The same two sub-loaders, as the mediation asks whether they are ready.
    PostBiddingLoader getRewardedAdStore();

    AdController getRewardedPreBidStore();

    AmazonAdLoader getAmazon();

    /**
     * The live-updates settings the rewarded floors and the post-bid config are read from.
     */
    LiveUpdatesSource getEvents();

    DefaultReportKeyBuilder getAdApi();

    AppLovinMediation getAdSettings();

    ActivityTracker getActivity();
}
