/*
 * Shared ad model helpers: the enum of show reasons, extension properties that give AdInfo and
 * AdData the other names the ad code reads their fields by, JSON writers for analytics events, and
 * the sorting of MAX errors into no-fill, retryable and final. Nearly everything here reads or
 * copies existing values. The only writes are the two var extensions, which set the AdInfo's
 * cross-ad-unit flag. Every JSON form of an AdInfo passes through toAdJson, which fills the long
 * positional call to the AdData writer.
 */
package pellevan.saykit.core

import com.applovin.mediation.MaxError
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.time.Duration
import pellevan.saykit.core.AdJson.toAdJson

// The ad code names one enum of unit kinds three ways.
typealias AdUnitType = BiddingMode
typealias AdLoaderKind = BiddingMode

/** Why an ad was picked to show; [reason] is written to the ad's JSON. */
enum class AdShowOptions(val reason: String) {
    /**
     * Each reason string is what the JSON carries; for example HighestRevenue writes
     * "highest_revenue". Renaming a constant keeps the events unchanged, but changing a string
     * changes them.
     */
    NothingElse("nothing_else"),
    Priority("priority"),
    HighestRevenue("highest_revenue"),
    Double("double"),
}

typealias AdShowOrigin = AdShowOptions

/** The place of an ad in a sequence of ads shown one after another. */
class MultiAdInfo(val index: Int, val ads: List<AdInfo>) {
    // The ads hold this info, so it names only its place, not the ads.
    override fun toString(): String = "MultiAdInfo(index=$index, count=${ads.size})"
}

// Other names the ad code reads an AdInfo's fields by.
val AdInfo.requestedAt: Duration get() = loadStartTime
val AdInfo.loadedAt: Duration get() = loadEndTime
val AdInfo.loadTimeout: Duration get() = loadEndTime
val AdInfo.unitType: AdUnitType get() = adUnitType
/**
 * Setting it writes isCrossAdUnitFallback on the AdInfo itself, so the change shows through every
 * other name that reads that flag.
 */
var AdInfo.fromWaterfall: Boolean
    get() = isCrossAdUnitFallback
    set(value) { isCrossAdUnitFallback = value }
var AdInfo.preBidding: Boolean
    get() = isCrossAdUnitFallback
    set(value) { isCrossAdUnitFallback = value }

/** Set when the ad stands in for another ad unit's; null otherwise. */
val AdInfo.crossAdUnitSource: Boolean? get() = isCrossAdUnitFallback.takeIf { it }

fun AdInfo.isPostBidding(): Boolean = isPostBidding

// A failed post-bidding ad starts the next fetch as a post-bidding one.
fun AdInfo.isRetryable(): Boolean = isPostBidding

/** The same info for a reloaded ad that finished loading at [loadedAt]. */
fun AdInfo.withAd(ad: AdData, loadedAt: Duration): AdInfo = copy(ad = ad, loadEndTime = loadedAt)

/**
 * Alias of withAd; copy keeps every other field, such as the floor and unit type, as it was.
 */
fun AdInfo.reloadedWith(ad: AdData, loadedAt: Duration): AdInfo = withAd(ad, loadedAt)

/** Ads compare by revenue. */
val AdInfo.Companion.comparator: Comparator<AdInfo> get() = this

/**
 * Only the AdInfo fields and the caller's list, reason, counters and replacement flag vary. The
 * other false and null arguments are passed the same on every call. The writer's arguments are
 * positional, so a change in its parameter order would shift these values into the wrong slots.
 */
fun AdInfo.toAdJson(
    otherAdInfos: List<AdInfo>? = null,
    selectionReason: AdShowOptions? = null,
    adCounter: Int? = null,
    adCount: Int? = null,
    isReplacementAd: Boolean = false,
): JsonObject = ad.ad.toAdJson(
    false, isReplacementAd, floor, floorExtra, floorIndex, null, null, null, adUnitType, postBiddingCoefficient,
    otherAdInfos, selectionReason, adCounter, adCount, null, null, isCrossAdUnitFallback, null, null, null, false,
)

/** The ad as the JSON text that analytics events carry. */
fun AdInfo.toEventInfo(): String = toAdJson().toString()

/**
 * isLiveReplacementAd adds "live": 1 after the JSON is built. For example,
 * toText(isLiveReplacementAd = true) gives an object with "live":1 whose replacement flag is
 * false, since isReplacementAd keeps its default.
 */
fun AdInfo.toText(isReplacementAd: Boolean = false, isLiveReplacementAd: Boolean = false, ads: List<AdInfo>? = null): String =
    toAdJson(otherAdInfos = ads, isReplacementAd = isReplacementAd)
        .apply { if (isLiveReplacementAd) addProperty("live", 1) }
        .toString()

/**
 * Writes each ad with default arguments, so the entries carry no selection reason or counters; an
 * empty list gives [].
 */
fun List<AdInfo>.toText(): String = JsonArray().also { array -> forEach { array.add(it.toAdJson()) } }.toString()

// Other names the ad code reads an AdData's fields by.
val AdData.network: String? get() = networkName
val AdData.placement: String? get() = networkPlacement
val AdData.revenuePrecision: String get() = ad.revenuePrecision
val AdData.creativeNetwork: String get() = NetworkKeys.keyOf(this)

fun AdData.revenueMicros(): Long = revenueMicros

/** The key a network is listed under in the lite settings: its name in lower case. */
object NetworkKeys {
    /**
     * For example, "AppLovin" gives "applovin", and a null network name gives the empty text.
     */
    fun keyOf(ad: AdData): String = ad.networkName.orEmpty().lowercase()
}

/** Timings of a MAX auction, written to the ad's JSON when given. */
class MaxTimer

/** A list of ads, as Gson reads it. */
class AdListDto

/** Adds the networks behind a floor as "floor_extra"; nothing when there are none. */
fun JsonObject.addFloorExtra(networks: List<Any>?) {
    // Only a null list adds nothing; an empty list still adds an empty floor_extra array. Each
    // network is written as its toString text.
    networks ?: return
    add("floor_extra", JsonArray().also { array -> networks.forEach { array.add(it.toString()) } })
}

/**
 * Both names write the same floor_extra key.
 */
fun JsonObject.addNetworks(networks: List<Any>?) = addFloorExtra(networks)

fun JsonObject.putAdditionalNetworks(networks: List<Any>?) = addFloorExtra(networks)

/** The Gson the ad JSON is written with. */
object SdkDI {
    // JvmField exposes gson to Java as a static field, with no getter.
    @JvmField
    val gson = SdkGson.gson
}

/** A MAX error with the ways the ad code classifies it. */
class AdError(val error: MaxError) {
    val code: Int get() = error.code

    /** No ad was there to fill the request. */
    val isNoFill: Boolean get() = with(AdJson) { error.isNoFillError }

    val success: Boolean get() = isNoFill

    // A floor can be the cause of a no-fill, so a request without it may fill.
    val retryable: Boolean get() = isNoFill

    /** An error another try would not mend. */
    val isFinal: Boolean get() = !AdErrors.isRetryable(error) && !isNoFill

    /**
     * The text comes from the wrapped MAX error, so logging an AdError prints the error itself
     * rather than the wrapper.
     */
    override fun toString(): String = AdJson.describeError(error)
}

typealias AdLoadError = AdError

/** How a load failure is handled: a no-fill moves on, a connection error is retried. */
object AdErrors {
    /**
     * A no-fill counts as an expected outcome here, so callers can move on without treating it as
     * a fault.
     */
    fun isExpectedFailure(error: MaxError): Boolean = with(AdJson) { error.isNoFillError }

    fun isRetryable(error: MaxError): Boolean = with(AdJson) { error.isConnectionError }

    fun describe(error: MaxError): String = AdJson.describeError(error)
}

internal fun AdJson.describeError(error: MaxError): String = error.describeError()

/** A MAX error code in the form describeError writes it. */
fun describeError(code: Int): String = "[ErrorInfo code: $code]"

fun Int.isOne(): Boolean = BoolCodes.isOne(this)

/**
 * JvmName keeps this getter from clashing with the isOne() function, since both would otherwise
 * compile to isOne(int).
 */
val Int.isOne: Boolean
    @JvmName("isOneValue") get() = BoolCodes.isOne(this)

object ConfigFlags {
    fun isTrue(value: Int): Boolean = BoolCodes.isOne(value)
}
