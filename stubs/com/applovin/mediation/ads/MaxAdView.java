// Stand-in for MAX's banner view: a load answers after a short delay as StandInAds says; a
// loaded banner is displayed (displayed, then revenue) when the view is attached to a window
// and hidden when it is taken off.
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;
import com.applovin.impl.StandInAds;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final Map<String, String> extras = new ConcurrentHashMap<>();
    public final Map<String, Object> localExtras = new ConcurrentHashMap<>();
    private volatile MaxAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;
    private volatile MaxAd loaded;
    public volatile boolean autoRefresh = true;

    public MaxAdView(String adUnitId, MaxAdFormat format, AppLovinSdk sdk, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setExtraParameter(String key, String value) {
        if (value == null) extras.remove(key); else extras.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        if (value == null) localExtras.remove(key); else localExtras.put(key, value);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    /**
     * Nothing ever refreshes in this stub, whatever the flag says; a MAX banner with auto-refresh
     * on loads new ads on a timer and calls onAdLoaded for each one.
     */
    public void stopAutoRefresh() {
        autoRefresh = false;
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

    public void destroy() {
        listener = null;
        revenueListener = null;
        loaded = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MaxAd ad = loaded;
        MaxAdListener current = listener;
        if (ad == null || current == null) return;
        current.onAdDisplayed(ad);
        MaxAdRevenueListener revenue = revenueListener;
        if (revenue != null) revenue.onAdRevenuePaid(ad);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MaxAd ad = loaded;
        MaxAdListener current = listener;
        if (ad != null && current != null) current.onAdHidden(ad);
    }
}
