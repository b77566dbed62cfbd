// Stand-in for AppLovin MAX's SDK object: initializes after a short delay and answers with the
// device's country; the mediation debugger opens nothing and only counts its calls.
package com.applovin.sdk;

import android.content.Context;
import com.applovin.impl.StandInAds;
import java.util.Locale;

public class AppLovinSdk {
    public static final String VERSION = "13.0.0-standin";

    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private volatile boolean initialized;
    /** How many times the mediation debugger was asked for. */
    public volatile int mediationDebuggerShown;
    /** The configuration of the last initialize. */
    public volatile AppLovinSdkInitializationConfiguration initializationConfiguration;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        initializationConfiguration = configuration;
        StandInAds.later(() -> {
            initialized = true;
            // The country comes from the device locale; MAX reports the country its servers place
            // the user in.
            listener.onSdkInitialized(new AppLovinSdkConfiguration(Locale.getDefault().getCountry()));
        });
    }

    public void showMediationDebugger() {
        mediationDebuggerShown++;
    }
}
