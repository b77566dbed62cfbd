// Stand-in for what MAX's interstitial and rewarded ads share: a load answers after a short
// delay as StandInAds says; a show of a loaded ad calls the listeners in order (displayed,
// revenue, rewarded for a rewarded ad, hidden) and leaves the ad not ready.
package com.applovin.impl;

import android.app.Activity;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdExpirationListener;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class StandInFullscreenAd {
    /** The custom data of every show, in order, where tests read the report keys. */
    public static final List<String> shownCustomData = Collections.synchronizedList(new ArrayList<>());

    private final String adUnitId;
    private final MaxAdFormat format;
    private final Map<String, String> extras = new ConcurrentHashMap<>();
    public final Map<String, Object> localExtras = new ConcurrentHashMap<>();
    private volatile MaxAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;
    private volatile MaxAd loaded;

    protected StandInFullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean isReady() {
        return loaded != null;
    }

    public void setExtraParameter(String key, String value) {
        if (value == null) extras.remove(key); else extras.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        if (value == null) localExtras.remove(key); else localExtras.put(key, value);
    }

    protected void setAdListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setExpirationListener(MaxAdExpirationListener listener) {
        // The stand-in's ads do not expire.
    }

    public void loadAd() {
        Map<String, String> request = new ConcurrentHashMap<>(extras);
        StandInAds.whenListened(() -> listener, () -> {
            MaxAdListener current = listener;
            MaxError error = StandInAds.answer(adUnitId, request);
            if (error != null) {
                current.onAdLoadFailed(adUnitId, error);
                return;
            }
            MaxAd ad = StandInAds.ad(adUnitId, format);
            loaded = ad;
            current.onAdLoaded(ad);
        });
    }

    public void showAd(String placement, String customData, Activity activity) {
        MaxAd ad = loaded;
        if (ad == null) return;
        loaded = null;
        shownCustomData.add(customData);
        // Displayed, revenue, reward and hidden all come together in one task; with MAX the ad
        // stays on screen until the user closes it, and placement and activity are ignored here.
        StandInAds.later(() -> {
            MaxAdListener current = listener;
            if (current == null) return;
            if (StandInAds.displayFails(adUnitId)) {
                current.onAdDisplayFailed(ad, StandInAds.error(StandInAds.DISPLAY_FAILED, "Display failed"));
                return;
            }
            current.onAdDisplayed(ad);
            MaxAdRevenueListener revenue = revenueListener;
            if (revenue != null) revenue.onAdRevenuePaid(ad);
            if (current instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) current).onUserRewarded(ad, new MaxReward() { });
            }
            current.onAdHidden(ad);
        });
    }
}
