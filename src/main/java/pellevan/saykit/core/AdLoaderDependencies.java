/*
 * Getter-only view for the banner view and lite loaders. Several pairs return the same type, such
 * as getAdSettings and getAppLovinSdkProvider, or getLogger and logger, so one object can serve
 * both names.
 */
package pellevan.saykit.core;

import android.content.Context;

import kotlinx.coroutines.CoroutineScope;

import pellevan.shared.platform.CurrentDuration;

/**
 * What the banner view loader and the lite loader take from the container.
 */
public interface AdLoaderDependencies {
    AppLovinMediation getAdSettings();

    AppLovinMediation getAppLovinSdkProvider();

    ActivityTracker getActivityProvider();

    Logger getLogger();

    Logger logger();

    Context getContext();

    CoroutineScope getScope();

    /**
     * Typed as Object, so callers must cast it before use.
     */
    Object getStatusTracker();

    CurrentDuration getCurrentDuration();

    AnalyticsTracker getEventLogger();

    DefaultReportKeyBuilder getReportKeyBuilder();

    LiveUpdatesSource getNativeUpdatesSource();

    InterstitialLoader getInterstitialAds();
}
