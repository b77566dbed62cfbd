// Stand-in for the Facebook SDK's start: it reads the app id from the app's manifest meta-data
// com.facebook.sdk.ApplicationId, as the SDK does, and keeps it; the full start only marks it.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class FacebookSdk {
    private static volatile String applicationId;

    /** Whether the full start ran, after which events are sent. */
    public static volatile boolean fullyInitialized;

    public static void sdkInitialize(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            applicationId = info.metaData == null ? null : info.metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            applicationId = null;
        }
    }

    public static void fullyInitialize() {
        fullyInitialized = true;
    }

    public static String getApplicationId() {
        // Null before sdkInitialize here; the Facebook SDK throws when it is not yet initialized.
        return applicationId;
    }
}
