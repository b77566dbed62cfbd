// Stand-in for a MAX ad: its unit, network, revenue and waterfall.
package com.applovin.mediation;

/**
 * Declares only these getters; MAX's MaxAd has more, such as getPlacement and getSize.
 */
public interface MaxAd {
    String getAdUnitId();

    MaxAdFormat getFormat();

    String getNetworkName();

    String getNetworkPlacement();

    String getCreativeId();

    String getDspName();

    double getRevenue();

    String getRevenuePrecision();

    MaxAdWaterfallInfo getWaterfall();
}
