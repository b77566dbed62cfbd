// Stand-in for the Adjust SDK: keeps what the SDK hands it, the events it tracks among them, and
// answers its reads from that. The
// attribution and the deferred deep link are those a test or the example sets before the start;
// without one, an install reads as organic.
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Adjust {
    public static AdjustConfig config;
    public static AdjustAttribution attribution;
    public static Uri deferredDeeplink;
    public static String pushToken;
    public static boolean resumed;
    private static String adid;
    public static final List<AdjustEvent> events = Collections.synchronizedList(new ArrayList<>());

    public static void trackEvent(AdjustEvent event) {
        events.add(event);
    }

    public static void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        // A new random id on each start, where Adjust keeps the one its servers gave the device.
        adid = UUID.randomUUID().toString().replace("-", "");
        if (attribution == null) {
            attribution = new AdjustAttribution();
            attribution.network = "Organic";
            // Here the tracker token is the app token, not a tracker's own.
            attribution.trackerToken = adjustConfig.appToken;
        }
        if (deferredDeeplink != null && adjustConfig.deferredDeeplinkListener != null) {
            adjustConfig.deferredDeeplinkListener.launchReceivedDeeplink(deferredDeeplink);
        }
    }

    public static void getAttribution(OnAttributionReadListener listener) {
        listener.onAttributionRead(config == null ? null : attribution);
    }

    public static void getAdid(OnAdidReadListener listener) {
        listener.onAdidRead(config == null ? null : adid);
    }

    public static void getSdkVersion(OnSdkVersionReadListener listener) {
        // A fixed string here, not the SDK's version.
        listener.onSdkVersionRead("standin");
    }

    public static void setPushToken(String token, Context context) {
        pushToken = token;
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    /** Forgets everything, for the next test. */
    public static void reset() {
        config = null;
        attribution = null;
        deferredDeeplink = null;
        pushToken = null;
        resumed = false;
        adid = null;
    }
}
