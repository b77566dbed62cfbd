// Stand-in for the waterfall MAX walked to load an ad.
package com.applovin.mediation;

import java.util.List;

public interface MaxAdWaterfallInfo {
    long getLatencyMillis();

    List<MaxNetworkResponseInfo> getNetworkResponses();
}
