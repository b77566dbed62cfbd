// Stand-in for one network's answer in a MAX waterfall.
package com.applovin.mediation;

import android.os.Bundle;

public interface MaxNetworkResponseInfo {
    enum AdLoadState { AD_LOAD_NOT_ATTEMPTED, AD_LOADED, FAILED_TO_LOAD }

    AdLoadState getAdLoadState();

    boolean isBidding();

    long getLatencyMillis();

    MaxError getError();

    Bundle getCredentials();

    MaxMediatedNetworkInfo getMediatedNetwork();
}
