package pellevan.saykit.core

import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxInterstitialAd
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onStart
import pellevan.shared.util.asString

internal class InterstitialPostBiddingLoader(host: SdkContext) : AdLoader2(host), PostBiddingAdLoader {
    override val logTag: String = "AdInterstitialPostBiddingLoader"
    private val reloadEvents = MutableSharedFlow<LoadEvent>()
    override val adType: AdType = AdType.Interstitial

    var interstitialAd: MaxInterstitialAd? = null

    override suspend fun initLoader(placementId: String) {
        val sdk = awaitNotNull((host.adsSettings as AppLovinMediation).sdkState)
        val activity = awaitNotNull(host.activity.activityState)
        val ad = MaxInterstitialAd(
            placementId,
            sdk,
            activity,
        ).apply {
            // Turns off the SDK's own retries, so reloads happen only when loadAd is called.
            setExtraParameter("disable_auto_retries", "true")
        }
        // The ad is stored only after this first load call returns, so isReady and loadAd see null
        // until then.
        runSafely(null, { ad.loadAd() }, 3)
        interstitialAd = ad
    }

    override suspend fun loadAd(floor: Float): Any? {
        host.logger.log("[$logTag][loadAd] floor=$floor")
        // The floor is set before the load call, so that request carries it.
        interstitialAd?.setExtraParameter("jC7Fp", floor.asString)
        // Waits for the first reload event only; any event other than LoadSuccess gives null.
        val event = reloadEvents.onStart {
            interstitialAd?.loadAd()
        }.first()
        return if (event is LoadSuccess) event.ad else null
    }

    override suspend fun showLoadedAd(placementId: String) {
        val activity = awaitNotNull(host.activity.activityState)
        interstitialAd?.showAd(null, placementId, activity)
    }

    override fun isReady(): Boolean = interstitialAd?.isReady == true

    fun onAdReloadFailed(channel: SendChannel<LoadEvent>, error: AdLoadError, oldAdInfo: AdInfo?) {
        host.logger.logError("[$logTag][onAdReloadFailed] error=$error, oldAdInfo=$oldAdInfo")
        // Cleared so the next successful reload builds fresh info with createAdInfo.
        adInfo = null
        // trySend does not suspend; if the channel is full or closed, the event is dropped.
        channel.trySend(ReloadFailed(error, oldAdInfo))
    }

    fun onAdReloaded(scope: ProducerScope<LoadEvent>, expiredAd: MaxAd, newAd: MaxAd) {
        host.logger.log("[$logTag][onAdReloaded] expiredAd=$expiredAd, newAd=$newAd")
        val loadedAd = LoadedAd(newAd)
        // Read before it is overwritten, so Reloaded carries both the old and new info.
        val oldAdInfo = adInfo
        val currentDuration = host.currentDuration.value
        // Keep the existing info and swap in the reloaded ad, or start fresh.
        val newAdInfo = if (oldAdInfo != null) {
            oldAdInfo.withAd(loadedAd, currentDuration)
        } else {
            createAdInfo(loadedAd)
        }
        adInfo = newAdInfo
        scope.trySend(Reloaded(oldAdInfo, newAdInfo))
    }
}
