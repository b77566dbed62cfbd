package pellevan.saykit.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Which full-screen shows may pair a lite interstitial with another ad. */
enum class InterstitialLiteType(val value: String) {
    Rewarded("rewarded"),
    Interstitial("interstitial"),
    Both("both"),
    Disabled("disabled"),
}

typealias LiteMode = InterstitialLiteType

/** The lite settings: when pairs show, how many times, and the networks of the two ads. */
data class InterstitialLiteState(
    val type: InterstitialLiteType,
    val times: Int,
    val network: List<String>,
    val confidenceNetwork: List<String>,
) {
    // The names the interstitial and lite loaders read them by.
    val mode: InterstitialLiteType get() = type
    val limit: Int get() = times
    val networks: List<String> get() = network
    val fallbackNetworks: List<String> get() = confidenceNetwork
    val adUnits: List<String> get() = confidenceNetwork
}

/** Which cached ads a post-bidding load may try to beat: Default units only, or any. */
enum class LoadState(val value: Int) {
    Default(0),
    Always(1),
    ;

    companion object {
        val Waterfall = Default
        val Auction = Always
    }
}

/** The post-bidding settings a post-bidding loader runs by. */
data class AdConfig2(
    val loadTimes: Int?,
    val loadState: LoadState?,
    val priceMultiplier: Float?,
    val forceTry: Int,
)

/** Live overrides of the skip times of the placement groups, in seconds. */
data class SkipOverrides(
    val skipAfterStart: Int?,
    val skipAfterFirstAppStart: Int?,
    val skipAfterInterstitial: Int?,
    val skipAfterRewarded: Int?,
)

/**
 * The ad settings as the remote config gives them. Live updates, which change them while the
 * game runs, are not in this build yet: until they are, no override is set and the ad events they
 * hear of are only logged.
 */
class RemoteConfigAdSettings(private val logger: Logger) : LiveUpdatesSource {
    private val lock = Any()
    private val postBidState = MutableStateFlow<AdConfig2?>(null)

    private val adsSettings: AdsSettings get() = RemoteConfigStore.config.ads_settings

    private fun List<String>?.floats(): List<Float>? = this?.mapNotNull { it.trim().toFloatOrNull() }?.takeIf { it.isNotEmpty() }

    override fun getLock(): Any = lock

    override fun getBannerFloors(): List<Float>? = adsSettings.maxsdk_banner_floor.floats()

    override fun getNativeBiddingFloors(): List<Float>? = adsSettings.maxsdk_native_floor.floats()

    override fun getInterstitialFloors(): List<Float>? = adsSettings.maxsdk_interstitial_floor?.takeIf { it.isNotEmpty() }

    override fun getInterstitialNetworks(): List<String>? = adsSettings.maxsdk_interstitial_floor_extra

    override fun getFloorValues(): List<Float>? = adsSettings.maxsdk_rewarded_floor.floats()

    override fun getConfidenceNetworks(): List<String>? = adsSettings.maxsdk_rewarded_floor_extra

    // Both coefficients come only from live updates.
    override fun getPostBidCoefficient(): Float? = null

    override fun getBannerFloorCoefficient(): Float? = null

    override fun getInterstitialLiteState(): InterstitialLiteState = adsSettings.run {
        InterstitialLiteState(
            type = InterstitialLiteType.entries.firstOrNull { it.value == interstitial_lite_type } ?: InterstitialLiteType.Disabled,
            times = interstitial_lite_times,
            network = interstitial_lite_networks.orEmpty().map { it.lowercase() },
            confidenceNetwork = interstitial_confidence_networks.orEmpty().map { it.lowercase() },
        )
    }

    override fun getLiteInterstitialState(): InterstitialLiteState = interstitialLiteState

    /** Reads the post-bidding settings again; the start calls it once the config is in use. */
    fun refresh() {
        postBidState.value = adsSettings.run {
            AdConfig2(
                loadTimes = minOf(10, post_bidding_times),
                loadState = LoadState.entries.firstOrNull { it.value == post_bidding_frequency } ?: LoadState.Default,
                priceMultiplier = post_bidding_coef.takeIf { it > 0 } ?: 1f,
                forceTry = 0,
            )
        }
    }

    override fun getPostBidState(): StateFlow<AdConfig2?> = postBidState

    override fun isLiveReplaceEnabled(): Boolean = false

    override fun getSkipOverrides(): SkipOverrides = SkipOverrides(null, null, null, null)

    override fun onAdClosed(type: AdType) = logger.log("[LiveUpdates][adClosed] type=$type")

    override fun postBid(type: AdType, adInfo: AdInfo, isReload: Boolean, globalCount: Int, sessionCount: Int, doubleCpm: Double?) =
        logger.log("[LiveUpdates][videoAdLoaded] type=$type, adInfo=$adInfo, isReload=$isReload, globalCount=$globalCount, sessionCount=$sessionCount, doubleCpm=$doubleCpm")

    override fun onVideoAdImpression(type: AdType, adInfo: AdInfo, replaceReason: String?, globalCount: Int, sessionCount: Int) =
        logger.log("[LiveUpdates][videoAdImpression] type=$type, adInfo=$adInfo, replaceReason=$replaceReason, globalCount=$globalCount, sessionCount=$sessionCount")
}
