/*
 * Requests APS bids for interstitial, rewarded video and banner sizes and returns each result
 * unchanged after logging it and sending an analytics event. Each load builds a DTBAdSize and asks
 * the host's bidder, cast to ApsBidder, to bid with the shared adNetworkInfo. An error result logs
 * its code and message, and a success logs the impression URL. SdkHost members are delegated to
 * dependencies. adNetworkInfo must be assigned before the first load call.
 */
package pellevan.saykit.core

import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdSize

class AmazonAdLoader(val dependencies: CoreDependencies): AdLoaderHost, SdkHost by dependencies {

    /**
     * Set once from outside and passed to every bid; reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adNetworkInfo: DTBAdNetworkInfo

    suspend fun loadInterstitial(placement: String): ApsResult {
        val interstitialAdSize = DTBAdSize.DTBInterstitialAdSize(placement)

        // The cast assumes the host's bidder is an ApsBidder; any other bidder type throws
        // ClassCastException here.
        val result = (getBidder() as ApsBidder).bid(interstitialAdSize, adNetworkInfo)
        when (result) {
            is ApsError -> {
                val error = result.error
                logProvider.error("[AdAmazonManager][loadInterstitial][Error] code=${error.code}, message=${error.message}")
                eventSink.logEvent("aps_interstitial_error", error = error.message)
            }
            is ApsSuccess -> {
                logProvider.info("[AdAmazonManager][loadInterstitial][Success]")
                // On success the impression URL is passed through the event's error parameter.
                eventSink.logEvent("aps_interstitial_loaded", error = result.response.impressionUrl)
            }
        }
        return result
    }

    suspend fun loadRewarded(placement: String): ApsResult {
        // The rewarded request always uses a fixed 320x480 video size, whatever the device screen.
        val interstitialAdSize = DTBAdSize.DTBVideo(320,480,placement)

        val result = (getBidder() as ApsBidder).bid(interstitialAdSize, adNetworkInfo)
        when (result) {
            is ApsError -> {
                val error = result.error
                logProvider.error("[AdAmazonManager][loadRewarded][Error] code=${error.code}, message=${error.message}")
                eventSink.logEvent("aps_rewarded_error", error = error.message)
            }
            is ApsSuccess -> {
                logProvider.info("[AdAmazonManager][loadRewarded][Success]")
                eventSink.logEvent("aps_rewarded_loaded", error = result.response.impressionUrl)
            }
        }
        return result
    }

    /** The rewarded bid, as the rewarded loader asks for it. */
    suspend fun getBidding(placement: String): ApsResult = loadRewarded(placement)

    suspend fun loadBanner(width: Int, height: Int, placement: String): ApsResult {
        // The banner size comes straight from the caller, so the same placement can be bid at
        // different sizes.
        val interstitialAdSize = DTBAdSize(width, height, placement)

        val result = (getBidder() as ApsBidder).bid(interstitialAdSize, adNetworkInfo)
        when (result) {
            is ApsError -> {
                val error = result.error
                logProvider.error("[AdAmazonManager][loadBanner][Error] code=${error.code}, message=${error.message}")
                eventSink.logEvent("aps_banner_error", error = error.message)
            }
            is ApsSuccess -> {
                logProvider.info("[AdAmazonManager][loadBanner][Success]")
                eventSink.logEvent("aps_banner_loaded", error = result.response.impressionUrl)
            }
        }
        return result
    }
}
