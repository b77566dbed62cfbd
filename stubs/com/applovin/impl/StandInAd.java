// Stand-in for MAX's loaded ad: the unit's cpm as revenue, one loaded network in its waterfall.
package com.applovin.impl;

import android.os.Bundle;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;
import java.util.Collections;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class StandInAd implements MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final String network;
    private final double revenue;

    StandInAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.network = StandInAds.network(adUnitId);
        this.revenue = StandInAds.cpm(adUnitId) / 1000;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public MaxAdFormat getFormat() {
        return format;
    }

    @Override
    public String getNetworkName() {
        return network;
    }

    @Override
    public String getNetworkPlacement() {
        return adUnitId + "-placement";
    }

    @Override
    public String getCreativeId() {
        return "creative-" + adUnitId;
    }

    @Override
    public String getDspName() {
        return null;
    }

    @Override
    public double getRevenue() {
        return revenue;
    }

    @Override
    public String getRevenuePrecision() {
        // Always "exact" here; MAX may also report "estimated", "publisher_defined" or
        // "undefined".
        return "exact";
    }

    @Override
    public MaxAdWaterfallInfo getWaterfall() {
        // Every waterfall is one bidding network that loaded within DELAY_MS, never the failed or
        // unattempted networks MAX also lists.
        MaxNetworkResponseInfo response = new MaxNetworkResponseInfo() {
            @Override
            public AdLoadState getAdLoadState() {
                return AdLoadState.AD_LOADED;
            }

            @Override
            public boolean isBidding() {
                return true;
            }

            @Override
            public long getLatencyMillis() {
                return StandInAds.DELAY_MS;
            }

            @Override
            public MaxError getError() {
                return null;
            }

            @Override
            public Bundle getCredentials() {
                return null;
            }

            @Override
            public MaxMediatedNetworkInfo getMediatedNetwork() {
                return () -> network;
            }
        };
        return new MaxAdWaterfallInfo() {
            @Override
            public long getLatencyMillis() {
                return StandInAds.DELAY_MS;
            }

            @Override
            public List<MaxNetworkResponseInfo> getNetworkResponses() {
                return Collections.singletonList(response);
            }
        };
    }

    /** The ad's own response JSON, as MAX's ad classes keep it. */
    public JSONObject g() {
        try {
            return new JSONObject().put("network_name", network).put("revenue", revenue);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "MaxAd(adUnitId=" + adUnitId + ", network=" + network + ", revenue=" + revenue + ")";
    }
}
