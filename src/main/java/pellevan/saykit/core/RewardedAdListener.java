/*
 * Turns MAX rewarded-ad callbacks into events sent through AdEventBus to the producer scope it was
 * built with, and keeps the owning RewardedPreBiddingLoader's current AdInfo in step. A load
 * stores a fresh AdInfo and the load end time, a hide clears the AdInfo, and the other callbacks
 * reuse the stored AdInfo or build one from the callback's ad. Load failures go to the loader
 * rather than the bus.
 */
package pellevan.saykit.core;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import kotlinx.coroutines.channels.ProducerScope;

public final class RewardedAdListener implements MaxRewardedAdListener {
    public final RewardedPreBiddingLoader owner;
    public final ProducerScope scope;

    public RewardedAdListener(RewardedPreBiddingLoader owner, ProducerScope scope) {
        this.owner = owner;
        this.scope = scope;
    }

    @Override
    public final void onAdLoaded(MaxAd ad) {
        AdData adData = new AdData(ad);
        RewardedPreBiddingLoader loader = this.owner;
        // The current duration is stored in loadEndTime at load time, and adInfo is rebuilt for every
        // newly loaded ad.
        loader.setLoadEndTime(loader.getHost().getCurrentDuration().getValue_UwyO8pc());
        loader.setAdInfo(loader.createAdInfo(adData));
        RewardedPreBiddingLoader current = this.owner;
        AdInfo adInfo = current.getAdInfo();
        if (adInfo == null) {
            adInfo = current.createAdInfo(adData);
        }
        AdLoadedEvent event = new AdLoadedEvent(adInfo);
        AdEventBus.trySend(this.scope, event);
    }

    @Override
    public final void onAdLoadFailed(String adUnitId, MaxError error) {
        AdError adError = new AdError(error);
        RewardedPreBiddingLoader owner = this.owner;
        AdInfo adInfo = owner.getAdInfo();
        // A held AdInfo, set by an earlier onAdLoaded and not yet cleared by onAdHidden, sends
        // this failure to onAdReloadFailed; without one it goes to handleLoadError.
        if (adInfo != null) {
            owner.onAdReloadFailed(this.scope, adError, adInfo);
        } else {
            owner.handleLoadError(this.scope, adError);
        }
    }

    @Override
    public final void onAdDisplayed(MaxAd ad) {
        AdInfo res = this.owner.getOrCreateAdInfo(new AdData(ad), "onAdDisplayed");
        Displayed event = new Displayed(res, this.owner.getPendingShowOrigin());
        AdEventBus.trySend(this.scope, event);
    }

    @Override
    public final void onAdHidden(MaxAd ad) {
        AdInfo res = this.owner.getOrCreateAdInfo(new AdData(ad), "onAdHidden");
        AdHiddenEvent event = new AdHiddenEvent(res);
        AdEventBus.trySend(this.scope, event);
        // With AdInfo cleared, a later load failure goes to handleLoadError and later callbacks
        // build a new AdInfo.
        this.owner.setAdInfo(null);
    }

    @Override
    public final void onUserRewarded(MaxAd ad, MaxReward reward) {
        AdData adData = new AdData(ad);
        RewardedPreBiddingLoader loader = this.owner;
        AdInfo adInfo = loader.getAdInfo();
        if (adInfo == null) {
            adInfo = loader.createAdInfo(adData);
        }
        RewardedReceived event = new RewardedReceived(adInfo);
        AdEventBus.trySend(this.scope, event);
    }

    @Override
    public final void onAdDisplayFailed(MaxAd ad, MaxError error) {
        AdError adError = new AdError(error);
        AdInfo adInfo = this.owner.getOrCreateAdInfo(new AdData(ad), "onAdDisplayFailed");
        DisplayFailedEvent event = new DisplayFailedEvent(adError, adInfo);
        this.owner.onDisplayFailed();
        AdEventBus.trySend(this.scope, event);
    }

    @Override
    public final void onAdClicked(MaxAd ad) {
        AdData adData = new AdData(ad);
        // Click events carry the raw AdData, not an AdInfo, so the loader's stored state is
        // neither read nor changed.
        AdClickedEvent event = new AdClickedEvent(adData);
        AdEventBus.trySend(this.scope, event);
    }
}
