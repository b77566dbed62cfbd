/*
 * Models live-updates traffic in both directions. Pings the SDK sends carry a kind and ad info.
 * Each command in a server answer is read by Gson into LiveUpdatesResponse.Command, and toEvent
 * turns it into a typed event; an unknown type gives null, and the command is dropped. The base
 * class gives every event empty defaults for the per-kind values, so code holding a plain
 * LiveUpdatesEvent reads type, replaceReason and the rest without casting. Each command event's
 * kind is the same string as the command type it is built from, for example "post_bid_coef".
 */
package pellevan.saykit.core

import com.google.gson.annotations.SerializedName
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * A live-updates event: a ping the SDK sends (its [kind] and ad names the query), or a command
 * the server's answer gives, which LiveUpdatesManager.onEvent applies.
 */
abstract class LiveUpdatesEvent internal constructor(
    val kind: String,
    internal val adInfo: LiveUpdatesAdInfo?,
) {
    /**
     * Only two events declared here override these: InterstitialImpression gives replaceReason and
     * InterstitialLiteEvent gives type; every other event shown reads null here, or false for
     * reload.
     */
    open val timers: List<String>? get() = null
    open val type: String? get() = null
    open val cpms: List<Double>? get() = null
    open val replaceReason: String? get() = null
    open val reload: Boolean get() = false
    open val dcpm: Double? get() = null

    /**
     * Data-class events generate their own toString, because this one is not final.
     * InterstitialImpression and other plain subclasses print through this one, showing only kind
     * and adInfo.
     */
    override fun toString(): String = "${javaClass.simpleName}(kind=$kind, adInfo=$adInfo)"
}

// The pings under the names LiveUpdatesManager builds them by.
typealias InterstitialLoaded = InterstitialLoadEvent
typealias RewardedLoaded = RewardedLoadEvent
typealias RewardedImpression = ImpressionRewardedEvent

/** An interstitial shown, with why it replaced another ad, if it did. */
internal class InterstitialImpression(
    override val replaceReason: String?,
    adInfo: LiveUpdatesAdInfo?,
) : LiveUpdatesEvent("imp_int", adInfo)

// The server's commands.

internal data class FloorsEvent(
    val interstitialFloor: List<String>?,
    val interstitialNetworks: List<String>?,
    val rewardedFloor: List<String>?,
    val confidenceNetworks: List<String>?,
    val bannerFloor: List<String>?,
    val nativeFloor: List<String>?,
) : LiveUpdatesEvent("floors", null)

/**
 * Each value stays null when the command leaves out its key; no range is checked here.
 */
internal data class StateEvent(
    val bannerReload: Int?,
    val interstitialReload: Int?,
    val interstitialApi: Int?,
    val bannerApi: Int?,
) : LiveUpdatesEvent("state", null)

/**
 * Built from ad_closed == true, so a missing or null flag gives false.
 */
internal data class AdClosedEvent(val adClosed: Boolean) : LiveUpdatesEvent("ad_closed", null)

/**
 * toEvent turns the command's whole seconds into this value, or into 0 when the key is missing;
 * updateTimer starts the tick loop only for a positive interval, so 0 leaves the timer stopped.
 */
internal data class TimerIntervalEvent(val interval: Duration) : LiveUpdatesEvent("timer", null)

/**
 * Reads the command's shared coefficient key, the same one PostBidCoefficientEvent reads; only the
 * command type decides which event it becomes.
 */
internal data class BannerFloorCoefficientEvent(val coefficient: Float?) : LiveUpdatesEvent("banner_floor_coef", null)

/**
 * Takes the four post_bidding keys in order: times, frequency, coef and try. post_bidding_coef is
 * a separate key from coefficient.
 */
internal data class PostBidEvent(
    val times: Int?,
    val frequency: Int?,
    val coefficient: Float?,
    val tries: Int?,
) : LiveUpdatesEvent("post_bid", null)

internal data class PostBidCoefficientEvent(val coefficient: Float?) : LiveUpdatesEvent("post_bid_coef", null)

/** A message for the game's parts that wait on the manager's events. */
data class BroadcastEvent(val message: String?) : LiveUpdatesEvent("broadcast", null)

/**
 * type overrides the base property, so a plain LiveUpdatesEvent reference returns the lite type
 * only for this event.
 */
internal data class InterstitialLiteEvent(
    override val type: String?,
    val times: Int?,
    val networks: List<String>?,
    val confidenceNetworks: List<String>?,
) : LiveUpdatesEvent("interstitial_lite", null) {
    override fun toString(): String = "InterstitialLiteEvent(type=$type, times=$times, networks=$networks, confidenceNetworks=$confidenceNetworks)"
}

/** The state the server sets for reloads and the ad APIs; kept as it comes. */
data class LiveUpdatesStateHolder(
    val bannerReload: Int?,
    val interstitialReload: Int?,
    val interstitialApi: Int?,
    val bannerApi: Int?,
)

typealias PostBidFrequency = LoadState

/** A ping's answer: the commands to apply, each once by its hash. */
class LiveUpdatesResponse(
    @SerializedName("commands")
    val commands: List<Command>? = null,
) {
    /** One command: its [type] names the event, the other fields are its values. */
    class Command(
        @SerializedName("hash") val hash: String? = null,
        @SerializedName("type") val type: String? = null,
        @SerializedName("interstitial_floor") val interstitialFloor: List<String>? = null,
        @SerializedName("interstitial_networks") val interstitialNetworks: List<String>? = null,
        @SerializedName("rewarded_floor") val rewardedFloor: List<String>? = null,
        @SerializedName("confidence_networks") val confidenceNetworks: List<String>? = null,
        @SerializedName("banner_floor") val bannerFloor: List<String>? = null,
        @SerializedName("native_floor") val nativeFloor: List<String>? = null,
        @SerializedName("banner_reload") val bannerReload: Int? = null,
        @SerializedName("interstitial_reload") val interstitialReload: Int? = null,
        @SerializedName("interstitial_api") val interstitialApi: Int? = null,
        @SerializedName("banner_api") val bannerApi: Int? = null,
        @SerializedName("ad_closed") val adClosed: Boolean? = null,
        @SerializedName("timer") val timer: Int? = null,
        @SerializedName("coefficient") val coefficient: Float? = null,
        @SerializedName("post_bidding_times") val postBiddingTimes: Int? = null,
        @SerializedName("post_bidding_frequency") val postBiddingFrequency: Int? = null,
        @SerializedName("post_bidding_coef") val postBiddingCoef: Float? = null,
        @SerializedName("post_bidding_try") val postBiddingTry: Int? = null,
        @SerializedName("interstitial_lite_type") val liteType: String? = null,
        @SerializedName("interstitial_lite_times") val liteTimes: Int? = null,
        @SerializedName("interstitial_lite_networks") val liteNetworks: List<String>? = null,
        @SerializedName("interstitial_confidence_networks") val liteConfidenceNetworks: List<String>? = null,
        @SerializedName("message") val message: String? = null,
    ) {
        /** The event this command is, or null for a type the SDK does not know. */
        internal fun toEvent(): LiveUpdatesEvent? = when (type) {
            "floors" -> FloorsEvent(interstitialFloor, interstitialNetworks, rewardedFloor, confidenceNetworks, bannerFloor, nativeFloor)
            "state" -> StateEvent(bannerReload, interstitialReload, interstitialApi, bannerApi)
            "ad_closed" -> AdClosedEvent(adClosed == true)
            "timer" -> TimerIntervalEvent((timer ?: 0).seconds)
            "banner_floor_coef" -> BannerFloorCoefficientEvent(coefficient)
            "post_bid" -> PostBidEvent(postBiddingTimes, postBiddingFrequency, postBiddingCoef, postBiddingTry)
            "post_bid_coef" -> PostBidCoefficientEvent(coefficient)
            "broadcast" -> BroadcastEvent(message)
            "interstitial_lite" -> InterstitialLiteEvent(liteType, liteTimes, liteNetworks, liteConfidenceNetworks)
            else -> null
        }
    }
}
