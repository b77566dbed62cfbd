/*
 * Exposes the ad settings that live updates can change, as the loaders read them, plus three calls
 * through which those loaders report closes, post-bid results and impressions back. The floors and
 * networks are plain lists read on request. The post-bid config is a StateFlow, so readers get its
 * latest value and can follow changes.
 */
package pellevan.saykit.core;

import java.util.List;

import kotlinx.coroutines.flow.StateFlow;

/**
 * The ad settings that live updates can change: floors and their networks, post-bidding and lite
 * settings, replace and skip overrides; and the ad events live updates hear of. The banner,
 * interstitial and rewarded loaders and the full-screen manager read it.
 */
public interface LiveUpdatesSource {
    Object getLock();

    List<Float> getBannerFloors();

    List<Float> getNativeBiddingFloors();

    List<Float> getInterstitialFloors();

    List<String> getInterstitialNetworks();

    List<Float> getRewardedFloors();

    List<String> getConfidenceNetworks();

    Float getPostBidCoefficient();

    Float getBannerFloorCoefficient();

    InterstitialLiteState getInterstitialLiteState();

    InterstitialLiteState getLiteInterstitialState();

    StateFlow<PostBiddingConfig> getPostBidState();

    boolean isLiveReplaceEnabled();

    SkipOverrides getSkipOverrides();

    void onAdClosed(AdType type);

    void postBid(AdType type, AdInfo adInfo, boolean isReload, int globalCount, int sessionCount, Double doubleCpm);

    void onVideoAdImpression(AdType type, AdInfo adInfo, String replaceReason, int globalCount, int sessionCount);
}
