// Stand-in for Amazon APS registration: keeps the app id and the MRAID settings it is given.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static AdRegistration instance;
    public static volatile MRAIDPolicy mraidPolicy;
    public static volatile String[] mraidSupportedVersions;

    public final String appId;

    private AdRegistration(String appId) {
        this.appId = appId;
    }

    public static synchronized AdRegistration getInstance(String appId, Context context) {
        if (instance == null || !instance.appId.equals(appId)) instance = new AdRegistration(appId);
        return instance;
    }

    /** True once getInstance has been given an app id. */
    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidSupportedVersions = versions;
    }
}
