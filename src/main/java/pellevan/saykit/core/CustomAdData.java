package pellevan.saykit.core;

import com.applovin.mediation.MaxAd;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Adapts AdData to AdInfo. Every getter reads from data, and maxAd is used only by toString.
 */
public final class CustomAdData implements ImpressionData {
    public final AdData data;
    public final MaxAd maxAd;

    public CustomAdData(MaxAd maxAd2, AdData adData) {
        this.data = adData;
        this.maxAd = maxAd2;
    }

    @Override
    public final Waterfall getWaterfall() {
        return this.data.waterfall;
    }

    @Override
    public final long getRevenueMicros() {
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
        // Shows only maxAd. The revenue, ids and network names from data are left out.
        return "CustomAdData(maxAd=" + this.maxAd + ")";
    }

    @Override
    public final JsonObject toJson(boolean z, boolean z2, Float f, List list, Integer num, Float f2, List list2, Boolean bool, BiddingMode biddingMode, Float f3, List list3, AdShowOptions adShowOptions, Integer num2, Integer num3, Integer num4, Integer num5, boolean z3, Integer num6, Long l, List list4, boolean z4) {
        // All arguments are forwarded unchanged and in the same order. A new parameter must be
        // added to both signatures.
        return AdJson.toAdJson(this.data.ad, z, z2, f, list, num, f2, list2, bool, biddingMode, f3, list3, adShowOptions, num2, num3, num4, num5, z3, num6, l, list4, z4);
    }
}
