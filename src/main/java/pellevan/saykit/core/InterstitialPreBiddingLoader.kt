/*
 * Loads and shows one MAX interstitial used for pre-bidding. initAdLoader must run first. It waits
 * for the SDK and an activity, builds the ad, runs its setup, and only then stores it. Until then,
 * isReady is false and showAd does nothing. loadAd starts a load and waits for the first loader
 * event. The reload callbacks keep adInfo current and push reload events into the channel they are
 * given.
 */
package pellevan.saykit.core

import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxInterstitialAd
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onStart

class InterstitialPreBiddingLoader(
    sdkContext: SdkContext
) : AdController(sdkContext), AdEvents {

    override val logTag: String =
        "AdInterstitialPreBiddingLoader"

    val adEvents = MutableSharedFlow<LoaderEvent>()

    /** Every event of the ad; a show seen to its end starts the interstitial loader's next step. */
    val events = MutableSharedFlow<Any?>()
    val rewardSeen get() = events.filterIsInstance<HiddenAdWrapper>()
    override val adType: AdType = AdType.Interstitial
    var loadedAd: MaxInterstitialAd? = null

    override fun isReady(): Boolean =
        loadedAd?.isReady ?: false

    /**
     * Returns adInfo only when the first event is an AdLoadedEvent; any other first event gives
     * null.
     */
    override suspend fun loadAd(): AdInfo? = run {
        host.logger.info("[$logTag][loadAd]")

        // The load starts in onStart, after the subscription to the shared flow exists, so an
        // event emitted at once is not lost; first() then ends collection.
        val event = adEvents
            .onStart { InterstitialLoadLambda(this@InterstitialPreBiddingLoader)() }
            .first()

        (event as? AdLoadedEvent)?.adInfo
    }

    override suspend fun showAd(
        placement: String?
    ) {
        val activity = host.activity.activityFlow.awaitNotNull()

        loadedAd?.showAd(null, placement, activity)
    }

    override suspend fun initAdLoader(adId: String) {
        val sdk = host.adsSettings.sdkState.awaitNotNull()
        val activity = host.activity.activityFlow.awaitNotNull()
        val adLoader = MaxInterstitialAd(adId, sdk, activity)

        adLoader.setExtraParameter(
            "disable_auto_retries", "true"
        )

        runSupervised(block = AdSetupLambda(this, adLoader))

        loadedAd = adLoader
    }

    /** Whether the pre-bidding ad is there to bid with. */
    fun awaitResult(): BidResult = BidResult(isReady())

    fun onAdReloadFailed(channel: SendChannel<LoaderEvent>, error: AdLoadError, oldAdInfo: AdInfo?) {
        host.logger.error("[$logTag][onAdReloadFailed] error=$error, oldAdInfo=$oldAdInfo")

        // Drops adInfo so stale info is not kept after a failed reload; trySend does not suspend
        // and its result is ignored.
        adInfo = null

        channel.trySend(ReloadFailedEvent(error, oldAdInfo))
    }

    fun onAdReloaded(
        scope: ProducerScope<LoaderEvent>,
        expiredAd: MaxAd?,
        newAd: MaxAd
    ) {
        host.logger.info("[$logTag][onAdReloaded] expiredAd=$expiredAd, newAd=$newAd")

        val newAdData = AdData(newAd)
        val oldInfo = adInfo
        val now = host.currentDuration.value

        // Keeps the old info, with the new ad and the current time as load end time, or builds
        // fresh info when there is none.
        adInfo = oldInfo?.copy(
            ad = newAdData,
            loadEndTime = now
        ) ?: createAdInfo(newAdData)

        scope.trySend(
            ReloadedEvent(oldInfo, adInfo!!)
        )
    }
}
