/*
 * Read-only view of one ad impression: its revenue in two forms, creative, ad unit, network and
 * placement ids, and the waterfall it came from. toJson takes the caller's floors, timers,
 * counters and flags alongside these to build the analytics JSON.
 */
package pellevan.saykit.core;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * What an ad's impression reports: revenue, ids, network, waterfall, and the ad's JSON for
 * analytics.
 */
public interface ImpressionData {
    double getRevenue();

    long getRevenueMicros();

    String getCreativeId();

    Waterfall getWaterfall();

    String getAdUnitId();

    String getNetworkName();

    String getNetworkPlacement();

    JsonObject toJson(boolean rewarded, boolean replace, Float floor, List floorExtra, Integer floorIndex, Float bannerFloorCoef, List auctionTimers, Boolean isExtraLoading, BiddingMode adUnitType, Float postBiddingCoef, List fill, AdShowOptions options, Integer lc, Integer sc, Integer interTimer, Integer iir, boolean crossBidding, Integer liveOrder, Long liveCpm, List liveInfo, boolean premium);
}
