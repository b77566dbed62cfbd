/*
 * Extends the Gson and player-prefs dependencies with tracking, crash reporting, device
 * identifiers, config, routing and clock getters.
 */
package pellevan.saykit.core;

import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;
import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

/**
 * The services that GsonProvider, the trackers and the live requests take from the container.
 */
public interface SdkServices extends GsonSource, PlayerPrefsDependencies {
    // The live requests read these.
    AnalyticsTracker analyticsTracker();

    CrashReporter crashReporterProvider();

    /**
     * Returns Object, as do the other device and settings getters here, so each caller casts and a
     * wrong type fails at that cast.
     */
    Object sdkSettings();

    Object deviceName();

    Object advertisingId();

    Object vendorIds();

    Object sdkVersion();

    RemoteConfigStore configProvider();

    Object experimentDeviceId();

    Object dispatcherProvider();

    HttpRouterImpl httpRouter();

    CurrentDuration getCurrentDuration();

    TimeDiffer getTimeDiffer();

    AppInfo getAppInfo();

    CurrentDateTime getCurrentDateTime();
}
