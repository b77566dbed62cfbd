/*
 * Collects pieces the mediation and ad loaders share. One is a suspending wrapper that turns a
 * single Amazon APS bid request into an ApsResult; another is the holder for MAX's country code.
 * The rest model a MAX ad's waterfall for the waterfall event: WaterfallHolder.of reads the ad's
 * waterfall, converts each latency with fromRawValue and fills WaterfallEntry values, which
 * logWaterfall hands to AppLovinMediation.sendWaterfallEvent.
 */
package pellevan.saykit.core

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.google.gson.annotations.SerializedName
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.suspendCancellableCoroutine

/** An Amazon bid: the bid itself, or why there is none. */
sealed interface ApsResult

data class ApsError(val error: AdError) : ApsResult

data class ApsSuccess(val response: DTBAdResponse) : ApsResult

// The ad loaders name the Amazon answer in their own words.
typealias AmazonAdResult = ApsResult
/**
 * All four names stand for the same two classes, so a when over ApsResult matches either spelling.
 */
typealias AmazonAdError = ApsError
typealias AmazonAdResponse = ApsSuccess
typealias AmazonError = ApsError
typealias AmazonResponse = ApsSuccess

val ApsError.value: AdError get() = error
val ApsSuccess.value: DTBAdResponse get() = response

/** Asks Amazon APS for one bid and waits for its answer. */
class ApsBidder {
    /**
     * Each callback resumes the continuation once, with a failure wrapped as ApsError rather than
     * thrown, so callers branch on the result type.
     */
    suspend fun bid(size: DTBAdSize, info: DTBAdNetworkInfo): ApsResult = suspendCancellableCoroutine { continuation ->
        DTBAdRequest(info).apply { setSizes(size) }.loadAd(object : DTBAdCallback {
            override fun onSuccess(response: DTBAdResponse) = continuation.resume(ApsSuccess(response))

            override fun onFailure(error: AdError) = continuation.resume(ApsError(error))
        })
    }
}

/** The ad units of a list and one more id, where there is one. */
fun List<String>?.append(id: String?): List<String>? = if (id == null) this else orEmpty() + id

/** Marks the Amazon loader as one of the container's ad parts. */
interface AdLoaderHost

/** The country MAX reports for the user, once it has initialized. */
class CountryCode {
    /**
     * Volatile, so a write from one thread is seen by readers on other threads; it stays null
     * until set.
     */
    @Volatile
    var countryCode: String? = null
}

/** The waterfall of one ad, as the waterfall event reports it. */
data class WaterfallHolder(val result: WaterfallResult?) {
    companion object {
        /** The waterfall MAX walked for [ad]; none when MAX gave none. */
        fun of(ad: AdData): WaterfallHolder = WaterfallHolder(
            ad.waterfall?.let { waterfall ->
                WaterfallResult(
                    duration = Duration.fromRawValue(waterfall.latency),
                    entries = waterfall.responses.map {
                        // A loaded entry prices the ad at revenue * 1000, so a revenue of 0.0025
                        // gives 2.5, and every loaded entry gets the same ad-level revenue. A
                        // failed entry has no price, and an error code of 0 is stored as null.
                        WaterfallEntry(
                            network = it.mediatedNetworkName,
                            adUnitId = ad.adUnitId,
                            price = if (it.loaded) ad.revenue * 1000 else null,
                            duration = Duration.fromRawValue(it.latency),
                            status = if (it.loaded) "loaded" else "failed",
                            error = it.errorCode.takeIf { code -> code != 0 },
                        )
                    },
                )
            },
        )
    }
}

/**
 * duration is the whole waterfall's latency; entries keep the order of MAX's responses.
 */
data class WaterfallResult(val duration: Duration, val entries: List<WaterfallEntry>)

data class WaterfallEntry(
    val network: String?,
    val adUnitId: String,
    val price: Double?,
    val duration: Duration,
    val status: String,
    val error: Int?,
)

/** One network of a waterfall, as the event's details list it. */
data class WaterfallNetworkEvent(
    @SerializedName("network") val network: String?,
    @SerializedName("ad_unit_id") val adUnitId: String,
    @SerializedName("cpm") val cpm: Double?,
    @SerializedName("duration") val duration: Long,
    @SerializedName("status") val status: String,
    @SerializedName("error") val error: Int?,
)

/** A waterfall an ad loader walked, to be sent as the event [eventName]. */
data class WaterfallEvent(val adUnitId: String, val waterfall: WaterfallHolder, val eventName: String)

/** Sends the waterfall of [ad] as the event [eventName]. */
fun AppLovinMediation.logWaterfall(ad: AdData, eventName: String) =
    AppLovinMediation.sendWaterfallEvent(this, WaterfallHolder.of(ad), eventName)

/**
 * Trace: an odd raw 501 shifts to 250 and means 250 ms. An even raw 500000000 shifts to 250000000
 * nanoseconds, which divides down to 250 ms, dropping any sub-millisecond remainder.
 */
private fun Duration.Companion.fromRawValue(raw: Long): Duration =
    // AdData packs latencies as Kotlin Durations of whole milliseconds.
    (raw shr 1).let { if (raw and 1L == 1L) it.milliseconds else (it / 1_000_000).milliseconds }
