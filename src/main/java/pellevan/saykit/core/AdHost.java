/*
 * Another getter-only view of the container. getPlacementResolver and getAdApi both return
 * DefaultReportKeyBuilder, so one builder can answer to both names.
 */
package pellevan.saykit.core;

import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

/**
 * What the full-screen sub-loaders take from the container: log, clock, events, report keys,
 * the mediation and the current activity.
 */
public interface AdHost {
    Logger getLogger();

    CurrentDuration getCurrentDuration();

    TimeDiffer getTimeDiffer();

    AnalyticsTracker getAnalyticsTracker();

    DefaultReportKeyBuilder getPlacementResolver();

    DefaultReportKeyBuilder getAdApi();

    AppLovinMediation getAdsSettings();

    ActivityTracker getActivity();
}
