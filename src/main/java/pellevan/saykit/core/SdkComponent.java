package pellevan.saykit.core;

import android.content.SharedPreferences;

import kotlinx.coroutines.CoroutineScope;

import pellevan.shared.common.CurrentDateTime;

/**
 * The SDK's scope, preferences, log, events, crash reporting, platform and time, with its markers.
 */
public interface SdkComponent {
    CoroutineScope getScope();

    SharedPreferences getPrefs();

    Logger getLogger();

    AnalyticsTracker getEventSink();

    CrashReporterProvider getCrashReporterProvider();

    PlatformInfo getPlatformInfo();

    CurrentDateTime getCurrentDateTime();

    PurchaseMarker getPurchaseMarker();

    AnalyticsService getAnalytics();

    Feature getFeatures();
}
