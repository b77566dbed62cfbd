// Stand-in for AppLovin MAX's privacy settings: keeps the user's consent it is given.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static volatile Boolean hasUserConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    public static boolean hasUserConsent(Context context) {
        return Boolean.TRUE.equals(hasUserConsent);
    }
}
