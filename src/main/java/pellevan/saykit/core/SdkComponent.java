package pellevan.saykit.core;

import android.content.SharedPreferences;

import kotlinx.coroutines.CoroutineScope;

import pellevan.shared.common.CurrentDateTime;

/**
 * getAds returns a PurchaseMarker and getRemoteConfig returns a CrashReporterProvider. Go by the
 * return types.
 */
public interface SdkComponent {
    CoroutineScope getScope();

    SharedPreferences getPrefs();

    Logger getLogger();

    AnalyticsTracker getEventSink();

    CrashReporterProvider getRemoteConfig();

    PlatformInfo getPlatformInfo();

    CurrentDateTime getCurrentDateTime();

    PurchaseMarker getAds();

    AnalyticsService getAnalytics();

    Feature getFeatures();
}
