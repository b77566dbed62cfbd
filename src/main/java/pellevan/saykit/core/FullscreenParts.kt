/*
 * Gathers the pieces of the full-screen ad code: result types for rewarded requests, aliases and
 * extensions that give loader and manager members the names their callers use, and the MAX
 * listeners. Each listener turns a MAX callback into an event, sent with trySend on a channel-flow
 * producer after it updates its loader's ad info. The collecting code then emits those events into
 * the loader's shared flows. Listeners stay installed while the flow is collected, and awaitClose
 * removes them when collection ends. RewardedPostBiddingLoader must finish initLoader before
 * loadWithFloor or showLoadedAd do anything, since both skip their MAX calls while rewardedAd is
 * null.
 */
package pellevan.saykit.core

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import kotlin.coroutines.Continuation
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import pellevan.saykit.a.LiteLoaderBase
import pellevan.shared.util.asString

/** The full-screen ad manager, as the container names it. */
interface FullscreenAdManager

/** What a rewarded request turns into: nothing special, a timeout skip, or interstitials. */
sealed interface ShowAction

/**
 * Lets the rewarded selection code refer to ShowAction, and to Show as the selected case, under
 * these names.
 */
typealias RewardedPick = ShowAction
typealias RewardedPickSelected = Show

/**
 * Reads a Show's selected ads and replace reason under the names the rewarded pick code uses.
 */
val Show.ads: List<AdInfo> get() = selectedAds
val Show.reason: ReplaceReason get() = replaceReason

object RewardedPickNone : ShowAction

/**
 * Only this case carries data: the timeout reason that made the rewarded ad be skipped.
 */
data class RewardedPickTimeout(val reason: Reason) : ShowAction

typealias Reason = AdTimeoutReason

/**
 * Exposes the timeout reason's key as value, matching how ReplaceReason gives its text.
 */
val AdTimeoutReason.value: String get() = key

/** Why interstitials were shown in place of a rewarded ad. */
enum class ReplaceReason(val value: String) {
    LiveReplace("live_replace"),
    RewardedNoFill("rewarded_no_fill"),
    InterstitialWins("interstitial_wins"),
}

/** Whether a rewarded ad can be shown at a placement now. */
sealed interface RewardedAvailability

/**
 * The two plain cases are objects, so callers test them with is or ==; only RewardedSkipped
 * carries a reason.
 */
object RewardedAvailable : RewardedAvailability

object RewardedUnavailable : RewardedAvailability

data class RewardedSkipped(val reason: Reason) : RewardedAvailability

/** The full-screen ad on screen, with its placement. */
sealed interface ShowingAd

/**
 * Both keep the placement nullable, so the ad type is known even when an ad was shown without a
 * place.
 */
data class ShowingInterstitial(val placement: String?) : ShowingAd

data class ShowingRewarded(val placement: String?) : ShowingAd

typealias AdPlacement = AdsPlace
typealias DurationValue = SkipTimer

/** An ad error that came from outside the loader's own load. */
class SkAdException(val error: AdError) : Exception(error.toString())

/**
 * Gives the same text that SkAdException uses as its message, since both come from the error's
 * toString.
 */
fun AdError.text(): String = toString()

/** A sub-loader that is started with an ad unit id, loads and tells whether it is ready. */
interface AdLoadable {
    suspend fun initIfNeeded(adUnitId: String?)

    suspend fun load(): Any?

    fun isReady(): Boolean
}

interface AdProvider {
    fun isReady(): Boolean
}

interface PostBiddingAdLoader {
    fun isReady(): Boolean
}

interface FullscreenAdLoader {
    val adType: AdType
}

/** The rewarded loader, as the container names it. */
interface LoaderContext

enum class AppLovinLoaderState { Idle }

/** The outcome of a bid a loader waited for. */
data class BidResult(val isValid: Boolean) {
    /**
     * success is the same flag as isValid, for callers that read it by that name.
     */
    val success: Boolean get() = isValid
}

// The sub-loaders under the other names the loaders call them by.
typealias LoadedAd = AdData
/**
 * Several aliases name one class. InterstitialStoreImpl and LiteInterstitialLoader are both
 * InterstitialAdLoader, and RewardedAdOwner and RewardedAdSource are both
 * RewardedPreBiddingLoader, so a change to one changes them all.
 */
typealias InterstitialStoreImpl = InterstitialAdLoader
typealias LiteInterstitialLoader = InterstitialAdLoader
typealias BaseAdLoader = LiteLoaderBase
typealias RewardedAdOwner = RewardedPreBiddingLoader
typealias RewardedAdSource = RewardedPreBiddingLoader
typealias MaxInterstitialListener = AdEventForwarder

/**
 * Each gives the ad its loader holds now, or null when it holds none.
 */
val AdController.loadedAdInfo: AdInfo? get() = adInfo
val PostBiddingLoader.loadedAdInfo: AdInfo? get() = currentAd
val LiteLoaderBase.currentAd: AdInfo? get() = adInfo

fun AdController.clearOutdatedAd() = clearOutdatedAdIfAny()

/** Drops the shown post-bidding ad, so a new one can load. */
fun PostBiddingLoader.refresh() {
    currentAd = null
}

fun LiteLoaderBase.clearOutdatedAd() = clearOutdatedAdIfAny()

/** Loads the pre-bidding ad and gives its info; null when it did not load. */
suspend fun AdController.awaitAdInfo(): AdInfo? = load() as? AdInfo

// The interstitial and rewarded loaders as the full-screen manager asks them.
fun InterstitialLoader.loadedAds(): List<AdInfo> = collectAds()

/**
 * Gives null when no interstitial fits; otherwise updateInterstitialFetch destructures the result
 * into the ads and their select reason.
 */
fun InterstitialLoader.pickInterstitialCandidate(isRewardReplace: Boolean, validateCache: Boolean) =
    selectAdToShow(isRewardReplace, validateCache)

fun RewardedAdLoader.loadedAds(): List<AdInfo> = getAllAdInfos()

/**
 * The rewarded pick takes only validateCache, since it has no reward-replace case.
 */
fun RewardedAdLoader.pickRewardedCandidate(validateCache: Boolean) = selectAdToShow(validateCache)

suspend fun RewardedAdLoader.loadAds() = load()

// The rewarded loader's waterfall state, under the names its listener uses.
val RewardedAdLoader.currentFloor: Float? get() = getCurrentFloor()
val RewardedAdLoader.adUnitIds: List<Any> get() = loaders
/**
 * These setters write straight through to the loader's own fields, so the listener and the loader
 * share one index, load time, retry job and pending error.
 */
var RewardedAdLoader.adUnitIndex: Int
    get() = adIndex
    set(value) { adIndex = value }
var RewardedAdLoader.loadedAt: Duration
    get() = lastLoadedAt
    set(value) { lastLoadedAt = value }

var RewardedAdLoader.retryJob: Job?
    get() = refreshJob
    set(value) { refreshJob = value }
var RewardedAdLoader.lastErrorCode: Int?
    get() = pendingError
    set(value) { pendingError = value }

/**
 * Loads whichever unit adIndex points at; RewardedRetryLambda calls the same loadNext after its
 * delay.
 */
fun RewardedAdLoader.loadCurrentAdUnit() = loadNext()

fun RewardedAdLoader.handleLoadFailure(channel: SendChannel<AdEvent>, adUnitId: String?, error: MaxError) =
    onAdLoadFailed(channel, adUnitId, error)

// The MAX mediation as the full-screen manager asks it.
fun AppLovinMediation.isInterstitialReady(): Boolean = isInterstitialReady

fun AppLovinMediation.isRewardedReady(): Boolean = isRewardedReady

suspend fun AppLovinMediation.requestInterstitial() = interstitialAds().loadAds()

suspend fun AppLovinMediation.requestRewarded() = rewardedAds().load()

/**
 * Returns at once: the show runs in a coroutine on the mediation's scope, so the caller neither
 * waits for it nor sees its errors.
 */
fun AppLovinMediation.showRewarded(adInfo: AdInfo, selectReason: AdShowOptions, placement: String, isCrossAdUnitFallback: Boolean) {
    scope().launch { rewardedAds().showAd(adInfo, selectReason, placement, isCrossAdUnitFallback) }
}

// The full-screen manager under the names its rewarded event handler uses.
val AdManagerFullscreen.lastRewardedFetchTime: Duration get() = rewardedFetchedAt
var AdManagerFullscreen.lastRewardedShowTime: Duration
    get() = lastAdShowTime
    set(value) { lastAdShowTime = value }
var AdManagerFullscreen.interstitialPlace: String?
    get() = currentPlace
    set(value) { currentPlace = value }
var AdManagerFullscreen.rewardReceived: Boolean
    get() = rewardGranted
    set(value) { rewardGranted = value }

/**
 * Passes revenue on unchanged to logAdImpression, together with the three nullable names.
 */
fun AdManagerFullscreen.onDisplayed(adUnitName: String?, adSource: String?, adFormat: String?, revenue: Double) =
    logAdImpression(adUnitName, adSource, adFormat, revenue)

/**
 * A rewarded ad failed to display: interstitials are shown in its place, as a cross-ad-unit
 * fallback. True when they are.
 */
fun AdManagerFullscreen.updateInterstitialFetch(place: String?, refetch: Boolean, placeWhenRefetch: String?): Boolean {
    // Asks with isRewardReplace set to true and validateCache taken from refetch; when there is no
    // candidate it returns false and nothing is shown.
    val (ads, selectReason) = deps.interstitialAds.pickInterstitialCandidate(true, refetch) ?: return false
    // Example: placeWhenRefetch null and place "level_end" give "level_end"; when both are null
    // the fixed "ad_rewarded_null" is used.
    val placement = placeWhenRefetch ?: place ?: "ad_rewarded_null"
    // Marks the replacement as RewardedNoFill with the cross-ad-unit flag set, and hands over
    // rewardedClosedCallback; the result is whatever showRewardedReplacement returns.
    return showRewardedReplacement(ads, selectReason, placement, ReplaceReason.RewardedNoFill, true, rewardedClosedCallback)
}

/** Turns the MAX callbacks of the interstitial loader's ad units into its events. */
class InterstitialAdListener(private val loader: InterstitialLoader, private val producer: ProducerScope<Any?>) : MaxAdListener {
    override fun onAdLoaded(ad: MaxAd) {
        // loadTimeout takes the loader's clock value at the moment of load, before the info is
        // built.
        loader.loadTimeout = loader.currentDuration.value
        val adInfo = loader.createAdInfo(AdData(ad))
        // Keyed by ad unit id, so each unit holds at most one info and a new load replaces the old
        // one.
        loader.adInfos[ad.adUnitId] = adInfo
        loader.isLoading = false
        // trySend never suspends inside the MAX callback; if the channel is closed or its buffer
        // is full, the event is dropped.
        producer.trySend(AdLoadedEvent(adInfo))
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) = loader.onAdLoadFailed(producer, adUnitId, error)

    override fun onAdDisplayed(ad: MaxAd) {
        // The displayed event carries lastSelection, the reason the loader stored when it chose
        // this ad.
        producer.trySend(Displayed(loader.getAdInfoOrFallback(AdData(ad), "onAdDisplayed"), loader.lastSelection))
    }

    override fun onAdHidden(ad: MaxAd) {
        // The info is read before the entry is removed, so the hidden event still carries it.
        val adInfo = loader.getAdInfoOrFallback(AdData(ad), "onAdHidden")
        // A shown ad is spent; the next load fills its unit again.
        loader.adInfos.remove(ad.adUnitId)
        producer.trySend(HiddenAdWrapper(adInfo))
    }

    override fun onAdClicked(ad: MaxAd) {
        producer.trySend(ClickedEvent(AdData(ad)))
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        val adInfo = loader.getAdInfoOrFallback(AdData(ad), "onAdDisplayFailed")
        // A failed display spends the unit's entry just as hiding does, so the unit can be loaded
        // again.
        loader.adInfos.remove(ad.adUnitId)
        producer.trySend(DisplayFailedEvent(AdError(error), adInfo))
    }
}

/** Turns the MAX callbacks of the interstitial post-bidding ad into its events. */
internal class InterstitialListener(private val loader: InterstitialPostBiddingLoader, private val producer: ProducerScope<Any?>) : MaxAdListener {
    override fun onAdLoaded(ad: MaxAd) {
        // The new info becomes currentAd before the event goes out, so anyone reacting to the
        // event finds it in place.
        val adInfo = loader.createFallbackAd(AdData(ad))
        loader.currentAd = adInfo
        producer.trySend(AdLoadedEvent(adInfo))
    }

    /**
     * A failed load counts as a failed reload of the ad the loader still holds, which may be null.
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) = loader.onAdReloadFailed(producer, AdError(error), loader.currentAd)

    override fun onAdDisplayed(ad: MaxAd) {
        producer.trySend(Displayed(loader.getAdInfo(AdData(ad), "onAdDisplayed"), loader.selectionReason))
    }

    // The ad stays until the interstitial loader has seen it shown and refreshes the store.
    override fun onAdHidden(ad: MaxAd) {
        producer.trySend(HiddenAdWrapper(loader.getAdInfo(AdData(ad), "onAdHidden")))
    }

    override fun onAdClicked(ad: MaxAd) {
        producer.trySend(ClickedEvent(AdData(ad)))
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        val adInfo = loader.getAdInfo(AdData(ad), "onAdDisplayFailed")
        // Unlike onAdHidden, a failed display clears currentAd at once.
        loader.currentAd = null
        producer.trySend(DisplayFailedEvent(AdError(error), adInfo))
    }
}

/** Listens to the interstitial pre-bidding ad for as long as the SDK runs. */
internal class AdSetupLambda(
    private val loader: InterstitialPreBiddingLoader,
    private val ad: MaxInterstitialAd,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Never returns on its own: awaitClose keeps the flow open, so only cancelling the caller ends
     * it.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        channelFlow<Any?> {
            ad.setListener(object : MaxAdListener {
                override fun onAdLoaded(ad: MaxAd) {
                    loader.loadEndTime = loader.currentDuration.value
                    val adInfo = loader.createAdInfo(AdData(ad))
                    loader.adInfo = adInfo
                    trySend(AdLoadedEvent(adInfo))
                }

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) =
                    loader.onAdReloadFailed(this@channelFlow, AdError(error), loader.adInfo)

                override fun onAdDisplayed(ad: MaxAd) {
                    trySend(Displayed(loader.getOrCreateAdInfo(AdData(ad), "onAdDisplayed"), loader.pendingShowOrigin))
                }

                // The info stays until the interstitial loader has seen the ad shown and loads again.
                override fun onAdHidden(ad: MaxAd) {
                    trySend(HiddenAdWrapper(loader.getOrCreateAdInfo(AdData(ad), "onAdHidden")))
                }

                override fun onAdClicked(ad: MaxAd) {
                    trySend(ClickedEvent(AdData(ad)))
                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    trySend(DisplayFailedEvent(AdError(error), loader.getOrCreateAdInfo(AdData(ad), "onAdDisplayFailed")))
                    // Cleared only after the event is built, so getOrCreateAdInfo still finds the
                    // info the loader held.
                    loader.adInfo = null
                }
            })
            ad.setRevenueListener { trySend(RevenuePaid(AdData(it))) }
            // The expired ad and its replacement go to the loader with this producer, so the
            // loader can send events of its own.
            ad.setExpirationListener { expiredAd, newAd -> loader.onAdReloaded(this, expiredAd, newAd) }
            awaitClose {
                ad.setListener(null)
                ad.setRevenueListener(null)
                ad.setExpirationListener(null)
            }
        }.collect { event ->
            if (event is LoadEvent) loader.adEvents.emit(event)
            // Load events have already gone to adEvents; every event, those included, then goes to
            // events, and each emit may suspend until its subscribers take it.
            loader.events.emit(event)
        }
    }
}

/** Logs each event of the rewarded pre-bidding ad on its way to the loader. */
class RewardedAdOnEachLambda(
    private val owner: RewardedPreBiddingLoader,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?,
) : suspend (Any) -> Unit {
    /**
     * Only logs the event's text with the loader's tag; the event itself is left untouched.
     */
    override suspend fun invoke(event: Any) = owner.logger.info("[${owner.logTag}][event] $event")
}

/** Listens to the lite interstitial until the collector stops. */
class ReloadFlowLambda(
    private val ad: MaxInterstitialAd,
    private val owner: InterstitialAdLoader,
) : suspend (ProducerScope<FilterEvent>) -> Unit {
    /**
     * Runs as a channelFlow block; it suspends in awaitClose, so the producer stays open until the
     * collector cancels.
     */
    override suspend fun invoke(producer: ProducerScope<FilterEvent>) {
        ad.setListener(object : MaxAdListener {
            override fun onAdLoaded(ad: MaxAd) {
                // The load time comes from the clock in the loader's dependencies, not from MAX.
                owner.loadTime = owner.dependencies.currentDuration.value
                val adInfo = owner.createAdInfo(AdData(ad))
                owner.adInfo = adInfo
                producer.trySend(AdLoadedEvent(adInfo))
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                val oldAdInfo = owner.adInfo
                // With an earlier ad still held, the failure is treated as a failed reload of it;
                // with none, a plain LoadFailed is sent.
                if (oldAdInfo != null) owner.onAdReloadFailed(producer, AdError(error), oldAdInfo) else producer.trySend(LoadFailed(AdError(error)))
            }

            override fun onAdDisplayed(ad: MaxAd) {
                producer.trySend(Displayed(owner.getAdInfoOrFallback(AdData(ad), "onAdDisplayed"), owner.adOptions))
            }

            // The info stays until the interstitial loader has seen the ad shown and updates it.
            override fun onAdHidden(ad: MaxAd) {
                producer.trySend(HiddenAdWrapper(owner.getAdInfoOrFallback(AdData(ad), "onAdHidden")))
            }

            override fun onAdClicked(ad: MaxAd) {
                producer.trySend(ClickedEvent(AdData(ad)))
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                producer.trySend(DisplayFailedEvent(AdError(error), owner.getAdInfoOrFallback(AdData(ad), "onAdDisplayFailed")))
                // Cleared after the event is built, for the same reason as in the pre-bidding
                // listener.
                owner.adInfo = null
            }
        })
        ad.setRevenueListener { producer.trySend(RevenuePaid(AdData(it))) }
        ad.setExpirationListener { expiredAd, newAd -> owner.onAdReloaded(producer, expiredAd, newAd) }
        producer.awaitClose {
            ad.setListener(null)
            ad.setRevenueListener(null)
            ad.setExpirationListener(null)
        }
    }
}

/** Starts the lite ad's load as its events are first collected. */
class InterstitialLoadStart(private val loader: InterstitialAdLoader) : suspend (FlowCollector<FilterEvent>) -> Unit {
    /**
     * Emits nothing into the collector and only asks MAX to load; with no interstitialAd yet, it
     * does nothing.
     */
    override suspend fun invoke(collector: FlowCollector<FilterEvent>) {
        loader.interstitialAd?.loadAd()
    }
}

/** Loads the rewarded loader's current unit again after [delaySeconds]. */
internal class RewardedRetryLambda(private val delaySeconds: Double, private val loader: RewardedAdLoader) {
    /**
     * Example: delaySeconds 2.5 waits 2.5 seconds and then loads the current unit; cancelling the
     * job during the delay skips the load.
     */
    suspend fun run() {
        delay(delaySeconds.seconds)
        loader.loadNext()
    }
}

/** The rewarded post-bidding loader: one MAX rewarded unit, loaded with a floor above the best ad. */
internal class RewardedPostBiddingLoader(host: AdHost) : PostBiddingLoader(host), PostBiddingAdLoader {
    override val tag: String = "AdRewardedPostBiddingLoader"
    override val adFormat: AdType = AdType.Rewarded
    /**
     * loadEvents gets every event and is what loadWithFloor waits on; events gets only the
     * RewardedEvent ones.
     */
    private val loadEvents = MutableSharedFlow<Any?>()
    val events = MutableSharedFlow<RewardedEvent>()

    var rewardedAd: MaxRewardedAd? = null

    override suspend fun initLoader(adUnitId: String) {
        // Suspends until both the MAX SDK and an activity are set, because the ad cannot be
        // created without them.
        val sdk = host.adsSettings.sdkState.awaitNotNull()
        val activity = host.activity.activityState.awaitNotNull()
        val ad = MaxRewardedAd.getInstance(adUnitId, sdk, activity)
        ad.setExtraParameter("disable_auto_retries", "true")
        runSafely {
            channelFlow<Any?> {
                ad.setListener(RewardedPostBiddingListener(this@RewardedPostBiddingLoader, this))
                ad.setRevenueListener { trySend(RevenuePaid(AdData(it))) }
                awaitClose {
                    ad.setListener(null)
                    ad.setRevenueListener(null)
                }
            }.collect { event ->
                loadEvents.emit(event)
                // Events that are not rewarded ones, loads included, reach only loadEvents.
                if (event is RewardedEvent) events.emit(event)
            }
        }
        rewardedAd = ad
    }

    override suspend fun loadWithFloor(floor: Float): AdInfo? {
        // The floor is set on the ad before each load, so every load uses the latest floor.
        rewardedAd?.setExtraParameter("jC7Fp", floor.asString)
        // The load starts once the answer is being waited for, so it cannot be missed.
        val event = loadEvents.onStart { rewardedAd?.loadAd() }.first()
        // If the first event is anything but a load, such as LoadFailed, the result is null.
        return (event as? AdLoadedEvent)?.adInfo
    }

    override suspend fun showLoadedAd(reportKey: String) {
        // The activity is awaited even when rewardedAd is null and the show is then skipped.
        val activity = host.activity.activityState.awaitNotNull()
        rewardedAd?.showAd(null, reportKey, activity)
    }

    override fun isReady(): Boolean = rewardedAd?.isReady == true
}

/** Turns the MAX callbacks of the rewarded post-bidding ad into rewarded events. */
internal class RewardedPostBiddingListener(
    private val loader: RewardedPostBiddingLoader,
    private val producer: ProducerScope<Any?>,
) : MaxRewardedAdListener {
    override fun onAdLoaded(ad: MaxAd) {
        val adInfo = loader.createFallbackAd(AdData(ad))
        loader.currentAd = adInfo
        producer.trySend(AdLoadedEvent(adInfo))
    }

    /**
     * Sends a plain LoadFailed with no reload handling, unlike the interstitial listeners;
     * loadWithFloor then returns null.
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        producer.trySend(LoadFailed(AdError(error)))
    }

    override fun onAdDisplayed(ad: MaxAd) {
        producer.trySend(Displayed(loader.getAdInfo(AdData(ad), "onAdDisplayed"), loader.selectionReason))
    }

    override fun onAdHidden(ad: MaxAd) {
        // The event is built before currentAd is cleared, so it still carries the ad's info.
        producer.trySend(AdHiddenEvent(loader.getAdInfo(AdData(ad), "onAdHidden")))
        loader.currentAd = null
    }

    override fun onAdClicked(ad: MaxAd) {
        producer.trySend(AdClickedEvent(AdData(ad)))
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        producer.trySend(DisplayFailedEvent(AdError(error), loader.getAdInfo(AdData(ad), "onAdDisplayFailed")))
        loader.currentAd = null
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        // The reward itself is not passed on; the event carries only the ad's info.
        producer.trySend(RewardedReceived(loader.getAdInfo(AdData(ad), "onUserRewarded")))
    }
}
