/*
 * Defines the banner's types and the bridge from a MAX banner view's listeners to flows.
 * runBannerLoad turns each listener call into a WebEvent and emits it into a shared flow, and
 * LoadResultFlow picks the load answers out of those events. Load controllers report their
 * progress as BannerTrackingEvent values. requestAmazonToken asks Amazon for a bid sized to the
 * banner format.
 */
package pellevan.saykit.core

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import kotlin.time.Duration
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.filterIsInstance

/** A loaded banner: its ad, its view, its events and the floor it was loaded at. */
interface AdBanner {
    val request: AdData
    val eventFlow: Flow<AdBannerEvent>
    val stateFlow: Flow<AdBannerState>
    val type: AdBannerType
    val view: MaxAdView
    var floor: Float?
    var floorIndex: Int?
    var floorCoefficient: Float?
    val isExtraLoad: Boolean

    /**
     * setFloor below forwards to this unchanged.
     */
    fun setFloorInfo(floor: Float?, floorIndex: Int?, floorCoefficient: Float?)

    fun setExtraLoad(extraLoad: Boolean)

    fun destroy()
}

typealias BannerAd = AdBanner
typealias AdInstance = AdBanner

val AdBanner.adUnit: AdData get() = request

fun AdBanner.setFloor(floor: Float?, index: Int?, floorCoefficient: Float?) = setFloorInfo(floor, index, floorCoefficient)

/** The banner units a controller loads: the base unit and the bidding one. */
enum class AdSourceType(val id: String) {
    // id is the text form of each type; for example, BannerBidding gives "banner_bidding".
    Banner("banner"),
    BannerBidding("banner_bidding"),
    NativeBidding("native_bidding"),
}

typealias AdBannerType = AdSourceType
typealias BannerType = AdSourceType

sealed interface AdBannerEvent

sealed interface AdBannerState

/** The first answer to a banner load. */
sealed interface WebLoadResult

/** What a banner view's listeners report. */
sealed interface WebEvent : AdBannerEvent, AdBannerState {
    /**
     * Loaded and WebError are also load results, so LoadResultFlow passes them; Displayed,
     * RevenuePaid and Clicked do not.
     */
    data class Loaded(val view: AdData) : WebEvent, WebLoadResult

    data class WebError(val error: AdError) : WebEvent, WebLoadResult

    data class Displayed(val ad: AdData) : WebEvent

    data class RevenuePaid(val ad: AdData) : WebEvent

    data class Clicked(val ad: AdData) : WebEvent
}

/** The load answers among a banner view's events. */
class LoadResultFlow(events: Flow<WebEvent>) : Flow<WebLoadResult> by events.filterIsInstance<WebLoadResult>()

/** Sends the view's listener calls into this flow until the caller is cancelled. */
suspend fun MutableSharedFlow<WebEvent>.runBannerLoad(view: MaxAdView) {
    /**
     * Kept under another name because inside callbackFlow, this refers to the producer scope, not
     * the shared flow.
     */
    val events = this
    callbackFlow {
        view.setListener(object : MaxAdListener {
            override fun onAdLoaded(ad: MaxAd) {
                // trySend never suspends inside a listener; if the channel cannot take the event,
                // the event is dropped rather than waited for.
                trySend(WebEvent.Loaded(AdData(ad)))
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                trySend(WebEvent.WebError(AdError(error)))
            }

            override fun onAdDisplayed(ad: MaxAd) {
                trySend(WebEvent.Displayed(AdData(ad)))
            }

            // The banner controller takes its views off itself, so it needs no word of it.
            override fun onAdHidden(ad: MaxAd) = Unit

            override fun onAdClicked(ad: MaxAd) {
                trySend(WebEvent.Clicked(AdData(ad)))
            }

            // A display failure is also sent as WebError, so LoadResultFlow reports it like a
            // failed load.
            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                trySend(WebEvent.WebError(AdError(error)))
            }
        })
        // Revenue comes through a separate listener, so both listeners are set here and both are
        // cleared on close.
        view.setRevenueListener { trySend(WebEvent.RevenuePaid(AdData(it))) }
        // Nothing closes the channel from inside, so the flow runs until the collecting coroutine
        // is cancelled. The listeners are then removed, so the view no longer calls into it.
        awaitClose {
            view.setListener(null)
            view.setRevenueListener(null)
        }
    }.collect { events.emit(it) }
}

sealed interface BannerLoadResult

interface LoadResult

data class BannerLoaded(val banner: AdBanner) : BannerLoadResult

data class BannerLoadError(val error: AdError) : BannerLoadResult

typealias LoadSuccess = BannerLoaded
typealias LoadFailure = BannerLoadError

/** Whether the last banner load filled. */
class AdBannerNoFillTracker(val dependencies: AdLoaderDependencies) {
    /**
     * null until something sets it, which tells "no answer yet" apart from a known fill or
     * no-fill.
     */
    val hasFill = MutableStateFlow<Boolean?>(null)
}

object AdJsonMapper {
    /**
     * Passes false or null for every option that AdData.toJson takes, and returns the JSON as
     * text.
     */
    fun toJson(ad: AdData): String =
        ad.toJson(false, false, null, null, null, null, null, null, null, null, null, null, null, null, null, null, false, null, null, null, false)
            .toString()
}

/** What a banner load controller reports of its loads. */
sealed interface BannerTrackingEvent

data class BannerFetchEvent(
    val adUnitId: String,
    val type: AdSourceType,
    val floor: Float?,
    val floorIndex: Int?,
    val floorCoefficient: Float?,
) : BannerTrackingEvent

data class BannerLoadedEvent(
    val adUnit: AdData,
    val duration: Duration,
    val type: AdSourceType,
    val floor: Float?,
    val floorIndex: Int?,
    val floorCoefficient: Float?,
    val preloading: Boolean,
) : BannerTrackingEvent

data class BannerLoadErrorEvent(
    val error: AdError,
    val duration: Duration,
    val adUnitId: String,
    val type: AdSourceType,
    val floor: Float?,
    val floorIndex: Int?,
    val floorCoefficient: Float?,
) : BannerTrackingEvent

/** A banner load controller, as the banner controller holds it. */
interface AdLoadControl

typealias BannerToken = ApsResult

/** The Amazon bid for a banner slot, sized for the banner format MAX shows. */
internal suspend fun AdDependencies.requestAmazonToken(slotId: String): BannerToken {
    // A LEADER format asks for a 728 by 90 bid; any other format asks for 320 by 50.
    val leader = adSettings.adFormat.value == MaxAdFormat.LEADER
    return amazonAds.loadBanner(if (leader) 728 else 320, if (leader) 90 else 50, slotId)
}
