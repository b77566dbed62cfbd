// Stand-in for the network behind a MAX waterfall answer.
package com.applovin.mediation;

public interface MaxMediatedNetworkInfo {
    String getName();
}
