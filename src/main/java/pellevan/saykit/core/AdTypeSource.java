/*
 * Getter-only view of the container for the full-screen ad manager and its rewarded event handler.
 * Several getters come in pairs of one type, such as getRewardedAds and getRewardedLoader,
 * getSessionState and getSessionHolder, or getSessionTracker and getAdWatchTimer, so one object
 * can be reached by two names. AdWatchTimer itself takes an AdTypeSource for its clock and scope.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

import pellevan.shared.common.CurrentDateTime;
import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

/**
 * What the full-screen ad manager and its rewarded event handler take from the container.
 */
public interface AdTypeSource {
    Logger getLogger();

    CoroutineScope getScope();

    CurrentDuration getCurrentDuration();

    CurrentDateTime getCurrentDateTime();

    TimeDiffer getTimeDiffer();

    AnalyticsTracker getAnalyticsTracker();

    CrashReporter getCrashReporter();

    FirebaseServices getFirebase();

    RemoteConfigProviderImpl getLocalConfig();

    AdSettingsProvider getAdSettingsProvider();

    OfferwallState getOfferwallState();

    /**
     * getOfferwallState returns the OfferwallState class, while this getter gives the SdkState
     * interface that OfferwallState implements.
     */
    SdkState getSdkState();

    WaterfallLoader getInterstitialWaterfall();

    InterstitialLoader getInterstitialAds();

    RewardedAdLoader getRewardedAds();

    RewardedAdLoader getRewardedLoader();

    AppLovinMediation getAppLovinMediation();

    LiveUpdatesSource getLiveUpdates();

    AdSession getSessionState();

    AdSession getSessionHolder();

    /**
     * Returns the AdWatchTimer class itself, though it implements SessionTracker.
     */
    AdWatchTimer getSessionTracker();

    AdWatchTimer getAdWatchTimer();

    LowMemoryCounter getMemoryWarningCounter();

    AdStateHolder getRewardedStateHolder();

    AdStateHolder getAdStateStore();

    RevenueReporter getRevenueReporter();

    ImpressionReporter getImpressionReporter();

    InterstitialLostTracker getInterstitialLostTracker();
}
