/*
 * Drives an AppLovin MAX rewarded ad. initAdLoader waits for the SDK and the activity, creates the
 * ad with auto retries off and starts RewardedAdFlowLambda in the controller's context. Reload
 * callbacks update the shared adInfo and push RewardedEvents into the flow's channel. loadAd
 * triggers a load and waits for the next event. Until initAdLoader has stored the ad, isReady is
 * false and showAd does nothing.
 */
package pellevan.saykit.core

import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxRewardedAd

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onStart

class RewardedPreBiddingLoader(host: CoreDependencies): AdController(host), AdAnalytics {

    override val adType = AdType.Rewarded
    private var rewardedAd: MaxRewardedAd? = null
    override val logTag = "AdRewardedPreBiddingLoader"
    /**
     * Has no replay, so only collectors already subscribed when an event is emitted receive it.
     */
    val events = MutableSharedFlow<RewardedEvent>()

    override suspend fun showAd(placement: String?) {
        rewardedAd?.showAd(null, placement, activity.activityState.awaitValue())
    }

    override fun isReady() = (rewardedAd?.isReady == true)

    override suspend fun loadAd(): AdInfo? {
        logger.info("[$logTag][loadAd]")

        // Subscribing before the load starts means the result event cannot be missed. The first
        // event of any kind ends the wait, and anything other than AdLoadedEvent yields null.
        return (events.onStart(){
            rewardedAd?.loadAd()
        }.first() as? AdLoadedEvent)?.adInfo
    }

    override suspend fun initAdLoader(adUnitId: String) {
        val sdk = adsSettings.sdkState.awaitValue()
        val activity = activity.activityState.awaitValue()
        val maxRewardedAd = MaxRewardedAd.getInstance(adUnitId, sdk, activity)
        // Turns off the SDK's automatic retries for this ad unit.
        maxRewardedAd.setExtraParameter("disable_auto_retries", "true")
        runInContext(RewardedAdFlowLambda(this, maxRewardedAd, null) as suspend CoroutineScope.() -> Unit)
        rewardedAd = maxRewardedAd
    }

    fun onAdReloaded(producerScope: ProducerScope<RewardedEvent>, oldAd: MaxAd, ad: MaxAd) {
        logger.info("[$logTag][onAdReloaded] expiredAd=$oldAd, newAd=$ad")

        val adData = AdData(ad)
        val oldAdInfo = adInfo
        // A previous info keeps its other fields and gets the new ad and load end time. With no
        // previous info, a fresh one is created.
        val newAdInfo = (oldAdInfo?.copy(ad = adData, loadEndTime = currentDuration.value)) ?: createAdInfo(adData)
        adInfo = newAdInfo
        // trySend does not suspend; the event is dropped if the channel cannot take it.
        producerScope.trySend(ReloadedAdInfo(oldAdInfo, newAdInfo))
    }

    fun onAdReloadFailed(producerScope: SendChannel<RewardedEvent>, error: AdError, oldAdInfo: AdInfo) {
        logger.warn("[$logTag][onAdReloadFailed] error=$error, oldAdInfo=$oldAdInfo")

        // Clearing adInfo means the expired ad is no longer treated as loaded.
        adInfo = null
        producerScope.trySend(RewardedReloadFailed(error, oldAdInfo))
    }

    /** A load failed with no ad before: reported as an outside error, and the waiting load ends. */
    fun handleLoadError(producerScope: SendChannel<RewardedEvent>, error: AdError) {
        reportExternalAdError(SkAdException(error))
        producerScope.trySend(AdLoadErrorEvent(error))
    }

    /** The shown ad failed to display, so it is spent. */
    fun onDisplayFailed() {
        logger.warn("[$logTag][onDisplayFailed] adInfo=$adInfo")
        adInfo = null
    }
}
