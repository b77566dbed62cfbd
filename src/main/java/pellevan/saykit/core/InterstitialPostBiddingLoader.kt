/*
 * Loads and shows AppLovin MAX interstitials for the post-bidding base class. initLoader waits for
 * the SDK and activity, builds the ad and starts collecting its events from
 * InterstitialEventsProducer: filter events are logged, load events go to reloadEvents, and every
 * event is re-emitted on events. loadWithFloor then sets a floor, calls loadAd and waits for the
 * first load event. The reload callbacks update the shared currentAd and report to the given
 * channel.
 */
package pellevan.saykit.core

import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxInterstitialAd
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onStart
import pellevan.shared.util.asString

class InterstitialPostBiddingLoader(host: SdkContext) : PostBiddingLoader(host), PostBiddingAdLoader {
    override val tag: String = "AdInterstitialPostBiddingLoader"
    /**
     * With no replay, a LoadEvent emitted while nobody collects is dropped.
     */
    private val reloadEvents = MutableSharedFlow<LoadEvent>()
    override val adFormat: AdType = AdType.Interstitial

    /** Every event of the ad; a load, and a show seen to its end, start the interstitial loader's next step. */
    val events = MutableSharedFlow<Any?>()
    val started get() = events.filterIsInstance<AdLoadedEvent>()
    val bannerSeen get() = events.filterIsInstance<HiddenAdWrapper>()

    var interstitialAd: MaxInterstitialAd? = null

    override suspend fun initLoader(adUnitId: String) {
        val sdk = awaitNotNull(host.adsSettings.sdkState)
        val activity = awaitNotNull(host.activity.activityState)
        val ad = MaxInterstitialAd(
            adUnitId,
            sdk,
            activity,
        ).apply {
            setExtraParameter("disable_auto_retries", "true")
        }
        // The ad is stored only once the collection of its events is started, so isReady and
        // loadAd see null until then.
        runSafely(null, { collectEvents(ad) }, 3)
        interstitialAd = ad
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun collectEvents(ad: MaxInterstitialAd) {
        val logEvent = EventLogLambda(this, null) as suspend (FilterEvent) -> Unit
        channelFlow { InterstitialEventsProducer(ad, this@InterstitialPostBiddingLoader).produce(this) }.collect { event ->
            if (event is FilterEvent) logEvent(event)
            if (event is LoadEvent) reloadEvents.emit(event)
            events.emit(event)
        }
    }

    override suspend fun loadWithFloor(floor: Float): AdInfo? {
        host.logger.log("[$tag][loadAd] floor=$floor")
        // The floor is set as text before each load, so every request carries the latest floor.
        interstitialAd?.setExtraParameter("jC7Fp", floor.asString)
        // onStart runs once first is subscribed, so the result of this loadAd cannot slip past it.
        val event = reloadEvents.onStart {
            interstitialAd?.loadAd()
        }.first()
        // Only an AdLoadedEvent gives info; any other first LoadEvent gives null.
        return if (event is AdLoadedEvent) event.adInfo else null
    }

    override suspend fun showLoadedAd(reportKey: String) {
        val activity = awaitNotNull(host.activity.activityState)
        interstitialAd?.showAd(null, reportKey, activity)
    }

    /**
     * False before initLoader stores the ad, and whenever the ad reports it is not ready.
     */
    override fun isReady(): Boolean = interstitialAd?.isReady == true

    fun onAdReloadFailed(channel: SendChannel<LoadEvent>, error: AdLoadError, oldAdInfo: AdInfo?) {
        host.logger.logError("[$tag][onAdReloadFailed] error=$error, oldAdInfo=$oldAdInfo")
        // Cleared so the next successful reload builds fresh info with createFallbackAd.
        currentAd = null
        // trySend never suspends, as this plain callback needs; a full or closed channel drops the
        // event.
        channel.trySend(ReloadFailed(error, oldAdInfo))
    }

    fun onAdReloaded(scope: ProducerScope<LoadEvent>, expiredAd: MaxAd, newAd: MaxAd) {
        host.logger.log("[$tag][onAdReloaded] expiredAd=$expiredAd, newAd=$newAd")
        val loadedAd = LoadedAd(newAd)
        val oldAdInfo = currentAd
        val currentDuration = host.currentDuration.value
        // Keep the existing info and swap in the reloaded ad, or start fresh.
        val newAdInfo = if (oldAdInfo != null) {
            oldAdInfo.withAd(loadedAd, currentDuration)
        } else {
            createFallbackAd(loadedAd)
        }
        currentAd = newAdInfo
        // Reloaded pairs the previous info, null after a failed reload, with the new info.
        scope.trySend(Reloaded(oldAdInfo, newAdInfo))
    }
}
