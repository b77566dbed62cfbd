/*
 * Supplies a ping's identity values in one place: the app key, advertising and vendor ids, install
 * time, process uptime, SDK version, remote config, clocks, app info and the experiment device id.
 */
package pellevan.saykit.core;

import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;
import pellevan.shared.platform.CurrentDuration;

/**
 * The values a live-updates ping names the device, the app and the SDK by.
 */
public interface LiveUpdatesSdk {
    DeepLinkSettings appKeyInfo();

    AdvertisingId advertisingInfo();

    VendorIds vendorInfo();

    AppStarts installInfo();

    UptimeTrackerImpl processTimer();

    SdkVersion sdkInfo();

    RemoteConfigStore remoteConfig();

    CurrentDuration getCurrentDuration();

    AppInfo getAppInfo();

    CurrentDateTime getCurrentDateTime();

    ExperimentDeviceIdStore experimentInfo();
}
