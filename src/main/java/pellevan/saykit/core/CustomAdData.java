/*
 * Adapts a MAX ad and its parsed AdData to the ImpressionData interface. Every getter reads from
 * AdData, not from the MaxAd, which only toString uses. toJson hands AdData's ad and all of the
 * caller's arguments to AdJson.toAdJson.
 */
package pellevan.saykit.core;

import com.applovin.mediation.MaxAd;
import com.google.gson.JsonObject;

import java.util.List;

public final class CustomAdData implements ImpressionData {
    public final AdData data;
    /**
     * Read only by toString; every impression value comes from data.
     */
    public final MaxAd maxAd;

    public CustomAdData(MaxAd maxAd, AdData adData) {
        this.data = adData;
        this.maxAd = maxAd;
    }

    @Override
    public final Waterfall getWaterfall() {
        return this.data.waterfall;
    }

    @Override
    public final long getRevenueMicros() {
        // Read through a method of AdData instead of a field, unlike the other getters.
        return this.data.getRevenueMicros();
    }

    @Override
    public final String getAdUnitId() {
        return this.data.adUnitId;
    }

    @Override
    public final String getCreativeId() {
        return this.data.creativeId;
    }

    @Override
    public final String getNetworkName() {
        return this.data.networkName;
    }

    @Override
    public final String getNetworkPlacement() {
        return this.data.networkPlacement;
    }

    @Override
    public final double getRevenue() {
        return this.data.revenue;
    }

    @Override
    public final String toString() {
        // Prints only the MaxAd, so the AdData values do not show up in logs made from this
        // string.
        return "CustomAdData(maxAd=" + this.maxAd + ")";
    }

    @Override
    public final JsonObject toJson(boolean rewarded, boolean replace, Float floor, List floorExtra, Integer floorIndex, Float bannerFloorCoef, List auctionTimers, Boolean isExtraLoading, BiddingMode adUnitType, Float postBiddingCoef, List fill, AdShowOptions options, Integer lc, Integer sc, Integer interTimer, Integer iir, boolean crossBidding, Integer liveOrder, Long liveCpm, List liveInfo, boolean premium) {
        // Passes the arguments on in the order they arrive, so a new parameter needs both
        // signatures changed together with matching positions.
        return AdJson.toAdJson(this.data.ad, rewarded, replace, floor, floorExtra, floorIndex, bannerFloorCoef, auctionTimers, isExtraLoading, adUnitType, postBiddingCoef, fill, options, lc, sc, interTimer, iir, crossBidding, liveOrder, liveCpm, liveInfo, premium);
    }
}
