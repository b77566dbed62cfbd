/*
 * Runs a show of one or more interstitials and turns the interstitials' events into the fullscreen
 * manager's reporting. WaterfallLoader.showInterstitials tags each ad with its place when there
 * are several, keeps the list in waterfall and loads the first ad. load watches
 * interstitials.reloadEvents for that ad unit with two jobs started before the show is requested:
 * one waits for the display and reports the ad, and the other passes the first hidden event to an
 * InterstitialReloadCollector. loadJob and reloadJob are shared by every load, so each load
 * cancels the previous one's listeners. InterstitialEventHandler maps each event to a call on its
 * AdManagerFullscreen.
 */
package pellevan.saykit.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import pellevan.saykit.SayKitAdDisplayedData
import pellevan.saykit.SayKitAdRevenuePaidData

/** What a sequence of interstitials tells when it has no ad left. */
interface AdLoadCallback {
    fun onExhausted()
}

/**
 * Shows interstitials one after another: each next one once the one before is hidden. A sequence
 * of more than one ad gives each its place in it.
 */
class WaterfallLoader(
    private val interstitials: InterstitialLoader,
    private val scope: CoroutineScope,
    private val logger: Logger,
) : AdLoadCallback {
    var waterfall: List<AdInfo>? = null
    var loadJob: Job? = null
    var reloadJob: Job? = null

    val dependencies: WaterfallLoader get() = this

    fun getAdLoadCallback(): AdLoadCallback = this

    override fun onExhausted() = logger.log("[AdWaterfall][exhausted]")

    /** Shows [ads] in order; [callback] hears of each ad as it is displayed. */
    fun showInterstitials(
        ads: List<AdInfo>,
        selectReason: AdShowOptions,
        placement: String,
        isCrossAdUnitFallback: Boolean,
        callback: (AdInfo) -> Unit,
    ) {
        // With one ad no MultiAdInfo is set; with three, they get indices 0, 1 and 2, each holding
        // the whole list. An empty list fails at ads.first() below with NoSuchElementException.
        if (ads.size > 1) ads.forEachIndexed { index, ad -> ad.multiAdInfo = MultiAdInfo(index, ads) }
        waterfall = ads
        load(ads.first(), selectReason, placement, isCrossAdUnitFallback) { callback(it as AdInfo) }
    }

    fun load(adInfo: AdInfo, selectReason: AdShowOptions?, placement: String, isCrossAdUnitFallback: Boolean, onResult: (Any) -> Unit) {
        val adUnitId = adInfo.ad.adUnitId
        // Cancelling first means a later display or hide of the same ad unit reaches only this
        // load's listeners, never an earlier load's onResult.
        loadJob?.cancel()
        reloadJob?.cancel()
        // Both listen before the show starts, so neither event can be missed.
        loadJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            interstitials.reloadEvents.first { it is Displayed && it.adInfo.ad.adUnitId == adUnitId }
            onResult(adInfo)
        }
        reloadJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            interstitials.reloadEvents
                .filter { it is HiddenAdWrapper && it.adInfo.ad.adUnitId == adUnitId }
                .take(1)
                .collect { InterstitialReloadCollector(adInfo, this@WaterfallLoader, selectReason, placement, isCrossAdUnitFallback, onResult).emit(it as FilterEvent) }
        }
        // A null selectReason is shown as AdShowOptions.NothingElse.
        scope.launch { interstitials.showAd(adInfo, selectReason ?: AdShowOptions.NothingElse, placement, isCrossAdUnitFallback) }
    }
}

/**
 * Handles the events of the interstitials: a display is reported, a click counted, a close ends
 * the show, and a failed load is fetched again.
 */
internal class InterstitialEventHandler(private val owner: AdManagerFullscreen) {
    suspend fun handle(event: Any?) {
        // Event types not listed are ignored; a display is reported for revenue, logged as an
        // impression and then emitted to the game, in that order.
        when (event) {
            is Displayed -> with(event.adInfo.ad) {
                owner.deps.revenueReporter.reportPurchaseRevenue(revenue)
                owner.logAdImpression(adUnitId, networkName, format, revenue)
                owner.interstitialDisplayedFlow.emitSafely(SayKitAdDisplayedData(adUnitId, revenue, networkName, creativeId))
            }
            is RevenuePaid -> owner.interstitialRevenueFlow.emitSafely(SayKitAdRevenuePaidData(event.ad.adUnitId, event.ad.revenue, event.ad.revenuePrecision))
            is ClickedEvent -> owner.interstitialClicks++
            is HiddenAdWrapper -> owner.onInterstitialClosed(event.adInfo)
            // The show ends as if closed, so the game hears back and a new ad is fetched.
            is DisplayFailedEvent -> owner.onInterstitialClosed(event.adInfo)
            is LoadFailed -> owner.loadInterstitial(false, false)
        }
    }
}
