// Stand-in for a MAX load or display error.
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();

    String getAdLoadFailureInfo();

    int getMediatedNetworkErrorCode();

    String getMediatedNetworkErrorMessage();
}
