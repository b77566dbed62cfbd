// Stand-in for MAX's initialization configuration and its builder: keeps the SDK key, the
// mediation provider and the ad units for selective init.
package com.applovin.sdk;

import android.content.Context;
import java.util.List;

public class AppLovinSdkInitializationConfiguration {
    public final String sdkKey;
    public final String mediationProvider;
    public final List<String> adUnitIds;

    private AppLovinSdkInitializationConfiguration(Builder builder) {
        sdkKey = builder.sdkKey;
        mediationProvider = builder.mediationProvider;
        adUnitIds = builder.adUnitIds;
    }

    /**
     * The context is ignored in this stub, unlike in MAX.
     */
    public static Builder builder(String sdkKey, Context context) {
        return new Builder(sdkKey);
    }

    public static class Builder {
        private final String sdkKey;
        private String mediationProvider;
        private List<String> adUnitIds;

        Builder(String sdkKey) {
            this.sdkKey = sdkKey;
        }

        public Builder setMediationProvider(String mediationProvider) {
            this.mediationProvider = mediationProvider;
            return this;
        }

        public Builder setAdUnitIds(List<String> adUnitIds) {
            this.adUnitIds = adUnitIds;
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() {
            return new AppLovinSdkInitializationConfiguration(this);
        }
    }
}
