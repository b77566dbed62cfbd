/*
 * Value types for the lite interstitial, post-bidding and skip settings that the live updates
 * carry. Each data class keeps its own field names and adds read-only properties under the names
 * the loaders use, so the two names always give the same value. The skip overrides are nullable,
 * so a group can be left without an override.
 */
package pellevan.saykit.core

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
    /**
     * fallbackNetworks and adUnits both return confidenceNetwork.
     */
    val adUnits: List<String> get() = confidenceNetwork
}

/** Which cached ads a post-bidding load may try to beat: Default units only, or any. */
enum class LoadState(val value: Int) {
    /**
     * Default and Always hold 0 and 1. Waterfall and Auction are companion vals that name the same
     * two constants, not extra entries, so values() still has only two.
     */
    Default(0),
    Always(1),
    ;

    companion object {
        val Waterfall = Default
        val Auction = Always
    }
}

/** The post-bidding settings a post-bidding loader runs by, as live updates set them. */
data class PostBiddingConfig(
    val preRequestTimes: Int,
    val preRequestFreq: LoadState,
    val postBidCoef: Float,
    val postBidTry: Int,
) {
    // The names the post-bidding loaders read them by.
    val loadTimes: Int get() = preRequestTimes
    val loadState: LoadState get() = preRequestFreq
    val priceMultiplier: Float get() = postBidCoef
    /**
     * Each alias reads its field on every access, so copy() with new values changes both names
     * together.
     */
    val forceTry: Int get() = postBidTry
}

/** Live overrides of the skip times of the placement groups, in seconds. */
data class SkipOverrides(
    val skipAfterStart: Int?,
    val skipAfterFirstAppStart: Int?,
    val skipAfterInterstitial: Int?,
    val skipAfterRewarded: Int?,
)
