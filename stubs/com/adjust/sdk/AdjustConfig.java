// Stand-in for the Adjust SDK: the start settings, kept as given.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public final Context context;
    public final String appToken;
    public final String environment;
    public String fbAppId;
    public String externalDeviceId;
    public boolean costDataInAttribution;
    public LogLevel logLevel;
    public OnDeferredDeeplinkResponseListener deferredDeeplinkListener;

    /**
     * Keeps any token and environment, where Adjust checks both and does not start with a config
     * that fails.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setFbAppId(String fbAppId) {
        this.fbAppId = fbAppId;
    }

    public void setExternalDeviceId(String externalDeviceId) {
        this.externalDeviceId = externalDeviceId;
    }

    public void enableCostDataInAttribution() {
        costDataInAttribution = true;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setOnDeferredDeeplinkResponseListener(OnDeferredDeeplinkResponseListener listener) {
        deferredDeeplinkListener = listener;
    }
}
