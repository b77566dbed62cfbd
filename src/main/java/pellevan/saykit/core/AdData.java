/*
 * Turns an AppLovin MaxAd into an ImpressionData. The constructor reads revenue, ids, network
 * names and the format label, converts the waterfall into a WaterfallData of its latency and
 * per-network responses, and looks up an extras JSONObject. The getters return these captured
 * fields, except getRevenueMicros, which scales revenue, and toJson, which passes the original
 * MaxAd and every argument on to AdJson. The static helpers createNetworkResponse and bundleToMap
 * are what the constructor uses to turn each MaxNetworkResponseInfo and its credentials Bundle
 * into plain values.
 */
package pellevan.saykit.core;

import android.os.Bundle;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.math.MathKt;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

import org.json.JSONObject;

public final class AdData implements ImpressionData {
    /**
     * Null when the MaxAd reports no waterfall; otherwise it holds the waterfall latency and a
     * possibly empty response list.
     */
    public final WaterfallData waterfall;
    public final double revenue;
    public final String adUnitId;
    public final String creativeId;
    public final String networkName;
    public final String networkPlacement;
    public final String format;
    public final JSONObject extras;
    public final MaxAd ad;

    public AdData(MaxAd maxAd) {
        this.ad = maxAd;
        this.revenue = maxAd.getRevenue();
        this.adUnitId = maxAd.getAdUnitId();
        this.format = maxAd.getFormat().getLabel();
        this.networkName = maxAd.getNetworkName();
        this.networkPlacement = maxAd.getNetworkPlacement();
        this.creativeId = maxAd.getCreativeId();
        MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
        if (waterfallInfo == null) {
            this.waterfall = null;
        } else {
            // toDuration returns a Kotlin Duration, which Java sees in its packed long form, so
            // this value is an encoded duration rather than a raw millisecond count.
            long latency = DurationKt.toDuration(waterfallInfo.getLatencyMillis(), DurationUnit.MILLISECONDS);
            List<MaxNetworkResponseInfo> networkResponses = waterfallInfo.getNetworkResponses();
            List responses;
            if (networkResponses == null) {
                // A missing response list becomes an empty list, so WaterfallData is never given
                // null responses from here.
                responses = CollectionsKt.emptyList();
            } else {
                ArrayList<NetworkResponseData> list = new ArrayList<>();
                responses = list;
                for (MaxNetworkResponseInfo info : networkResponses) {
                    MaxNetworkResponseInfo.AdLoadState adLoadState = info.getAdLoadState();
                    NetworkResponseData response = null;
                    // Only loaded and failed responses are kept
                    if (adLoadState != null) {
                        switch (adLoadState) {
                            case AD_LOADED:
                                response = createNetworkResponse(info, true);
                                break;
                            case FAILED_TO_LOAD:
                                response = createNetworkResponse(info, false);
                                break;
                            default:
                                break;
                        }
                    }
                    if (response != null) {
                        list.add(response);
                    }
                }
            }
            this.waterfall = new WaterfallData(latency, responses);
        }
        // Each instanceof check yields null when the ad is not of that type, so g() is called only
        // on a matching object and is skipped otherwise.
        com.applovin.impl.u2 adView = this.ad instanceof com.applovin.impl.u2 ? (com.applovin.impl.u2) this.ad : null;
        JSONObject extras = adView == null ? null : adView.g();
        com.applovin.impl.s2 appOpenAd = this.ad instanceof com.applovin.impl.s2 ? (com.applovin.impl.s2) this.ad : null;
        JSONObject appOpenExtras = appOpenAd == null ? null : appOpenAd.g();
        com.applovin.impl.t2 interstitialAd = this.ad instanceof com.applovin.impl.t2 ? (com.applovin.impl.t2) this.ad : null;
        JSONObject interstitialExtras = interstitialAd == null ? null : interstitialAd.g();
        // The u2 result wins; the s2 result is used only when u2 gave null, and the t2 result only
        // when both gave null, leaving extras null if all three are null.
        if (extras == null) {
            extras = appOpenExtras != null ? appOpenExtras : interstitialExtras;
        }
        this.extras = extras;
    }

    @Override
    public final double getRevenue() {
        return this.revenue;
    }

    @Override
    public final long getRevenueMicros() {
        // Multiplies by one million and rounds to the nearest long, so revenue 0.0015 gives 1500;
        // a NaN revenue makes roundToLong throw IllegalArgumentException.
        return MathKt.roundToLong(getRevenue() * 1000000L);
    }

    @Override
    public final String getCreativeId() {
        return this.creativeId;
    }

    @Override
    public final Waterfall getWaterfall() {
        return this.waterfall;
    }

    @Override
    public final String getAdUnitId() {
        return this.adUnitId;
    }

    @Override
    public final String getNetworkName() {
        return this.networkName;
    }

    @Override
    public final String getNetworkPlacement() {
        return this.networkPlacement;
    }

    @Override
    public final JsonObject toJson(boolean isPreBidding, boolean isPostBidding, Float preBiddingFloor, List preBiddingFloors, Integer adUnitIndex, Float groupFloor, List groupFloors, Boolean isGroupFallback, BiddingMode adUnitType, Float postBiddingDiscount, List allBiddingNetworks, AdShowOptions adShowOptions, Integer mediationProgress, Integer groupProgress, Integer rewardedRetryCount, Integer interstitialRetryCount, boolean isLoaded, Integer attempt, Long loadDuration, List networkResponses, boolean success) {
        // The JSON is built from the live MaxAd rather than from the fields captured in the
        // constructor.
        return AdJson.toAdJson(this.ad, isPreBidding, isPostBidding, preBiddingFloor, preBiddingFloors, adUnitIndex, groupFloor, groupFloors, isGroupFallback, adUnitType, postBiddingDiscount, allBiddingNetworks, adShowOptions, mediationProgress, groupProgress, rewardedRetryCount, interstitialRetryCount, isLoaded, attempt, loadDuration, networkResponses, success);
    }

    @Override
    public final String toString() {
        return "AdData(maxAd=" + this.ad + ')';
    }

    /**
     * The loaded flag comes from the constructor's switch on the load state, not from the response
     * itself.
     */
    public static final NetworkResponseData createNetworkResponse(MaxNetworkResponseInfo networkResponse, boolean loaded) {
        boolean bidding = networkResponse.isBidding();
        long latency = DurationKt.toDuration(networkResponse.getLatencyMillis(), DurationUnit.MILLISECONDS);
        MaxError error = networkResponse.getError();
        // A response without an error gets error code 0.
        int errorCode = error != null ? error.getCode() : 0;
        Bundle credentials = networkResponse.getCredentials();
        // Without a credentials Bundle the map is null, not an empty map.
        Map credentialsMap = credentials != null ? bundleToMap(credentials) : null;
        MaxMediatedNetworkInfo mediatedNetwork = networkResponse.getMediatedNetwork();
        String mediatedNetworkName = mediatedNetwork != null ? mediatedNetwork.getName() : null;
        return new NetworkResponseData(bidding, loaded, latency, errorCode, credentialsMap, mediatedNetworkName);
    }

    /**
     * Flattens a Bundle recursively: a nested Bundle value becomes a nested map and every other
     * value, null included, is stored as is, so {a=1, b={c=x}} gives a map whose b entry is itself
     * a map; the result is read-only once build is called.
     */
    public static final Map bundleToMap(Bundle bundle) {
        Map map = MapsKt.createMapBuilder();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) {
                value = bundleToMap((Bundle) value);
            }
            map.put(key, value);
        }
        return MapsKt.build(map);
    }
}
