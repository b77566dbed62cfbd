/*
 * Loads and shows AppLovin MAX interstitials for the ad loading base class. initLoader must finish
 * first: it waits for the SDK and the current activity, builds the ad, attaches a listener and
 * stores the ad. loadAdInternal then waits for the first event on reloadEvents. The reload
 * callbacks update the shared adInfo and pass events on through a channel.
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
import kotlinx.coroutines.launch

class InterstitialAdLoader(sdkContext: SdkContext) : FullscreenAdLoader, BaseAdLoader(sdkContext) {
    val tag: String = "AdInterstitialLiteLoader"

    /**
     * With no replay, an event emitted while nobody collects is lost.
     */
    val reloadEvents = MutableSharedFlow<FilterEvent>()
    /**
     * Each access builds a new filtered view of reloadEvents.
     */
    val liteSeen get() = reloadEvents.filterIsInstance<HiddenAdWrapper>()

    var interstitialAd: MaxInterstitialAd? = null

    override val adType: AdType = AdType.Interstitial

    override suspend fun loadAdInternal(): AdInfo? {
        dependencies.getLogger().log("[$tag][loadAd]")
        // The start action runs when collection begins, so the load is only triggered once the
        // loader is already listening. Only an AdLoadedEvent yields ad info, and any other first
        // event returns null.
        val loadedEvent = reloadEvents
            .onStart(InterstitialLoadStart(this))
            .first()
        return (loadedEvent as? AdLoadedEvent)?.adInfo
    }

    override suspend fun initLoader(adUnitId: String) {
        val sdk = awaitValue(dependencies.getAppLovinSdkProvider().sdkState)
        val activity = awaitValue(dependencies.getActivityProvider().currentActivity)
        val ad = MaxInterstitialAd(adUnitId, sdk, activity)
        ad.setExtraParameter("disable_auto_retries", "true")
        // The listener is attached before the ad is stored, so a stored ad always has its
        // callbacks.
        runInContext(block = MaxInterstitialListener(this, ad))
        interstitialAd = ad
    }

    override suspend fun showInternal(customData: String?) {
        val activity = awaitValue(dependencies.getActivityProvider().currentActivity)
        // Because of the safe call, showing does nothing until initLoader has stored an ad.
        interstitialAd?.showAd(
            /* placement = */ null,
            /* customData = */ customData,
            /* activity = */ activity
        )
    }

    /** Drops a shown lite ad and loads one when the loaded interstitials leave room for a pair. */
    fun updateAd() {
        clearOutdatedAdIfAny()
        // The check runs in a coroutine, so updateAd returns at once and the load depends on the
        // interstitials collected at that moment.
        dependencies.getScope().launch { if (canLoadAd(dependencies.getInterstitialAds().collectAds())) load() }
    }

    fun onAdReloadFailed(
        channel: SendChannel<FilterEvent>,
        error: AdError,
        adInfo: AdInfo
    ) {
        dependencies.getLogger().logError("[$tag][onAdReloadFailed] error=$error, oldAdInfo=$adInfo")
        // adInfo is cleared before the event is sent, while the event still carries the old info.
        this.adInfo = null
        // trySend doesn't suspend, and if the channel refuses the event, it is dropped.
        channel.trySend(AdReloadFailedEvent(error, adInfo))
    }

    fun onAdReloaded(channel: ProducerScope<FilterEvent>, expiredAd: MaxAd, newAd: MaxAd) {
        dependencies.getLogger().log("[$tag][onAdReloaded] expiredAd=$expiredAd, newAd=$newAd")
        val newAdData = AdData(newAd)
        val oldAdInfo = adInfo
        val loadDuration = dependencies.currentDuration.value
        // A reload with earlier info extends it with the new ad and the elapsed duration. Without
        // earlier info, it starts fresh from the new ad.
        val newAdInfo =
            oldAdInfo?.reloadedWith(newAdData, loadDuration)
                ?: createAdInfo(newAdData)
        adInfo = newAdInfo
        channel.trySend(AdReloadedEvent(oldAdInfo, newAdInfo))
    }
}
