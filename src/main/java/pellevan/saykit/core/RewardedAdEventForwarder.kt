/*
 * Turns AppLovin MAX rewarded-ad callbacks into AdEvent values sent with trySend, while updating
 * state on the shared loader. A successful load resets the retry backoff and the last error code
 * and caches the ad info by ad unit id, and hiding the ad removes that entry. A failed load goes
 * one of three ways: straight to handleLoadFailure, on to the next configured ad unit, or into a
 * RewardedRetryLambda whose delay grows and which replaces any earlier retry job.
 */
package pellevan.saykit.core

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

internal class RewardedAdEventForwarder(
    private val loader: RewardedAdLoader,
    private val producer: ProducerScope<AdEvent>
) : MaxRewardedAdListener {

    override fun onAdClicked(ad: MaxAd) {
        producer.trySend(
            AdClickedEvent(AdData(ad))
        )
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        val errorInfo = AdError(error)
        val adInfo = loader.getOrCreateAdInfo(
            AdData(ad),
            callbackName = "onAdDisplayFailed"
        )
        loader.handleDisplayFailed()
        producer.trySend(
            DisplayFailedEvent(errorInfo, adInfo)
        )
    }

    override fun onAdDisplayed(ad: MaxAd) {
        producer.trySend(
            Displayed(
                adInfo = loader.getOrCreateAdInfo(
                    AdData(ad),
                    callbackName = "onAdDisplayed"
                ),
                selectionReason = loader.selectionStrategy
            )
        )
    }

    override fun onAdHidden(ad: MaxAd) {
        val event = AdHiddenEvent(
            adInfo = loader.getOrCreateAdInfo(
                AdData(ad),
                callbackName = "onAdHidden"
            )
        )
        // Once this entry is removed, a later onUserRewarded for the same unit falls back to
        // getOrCreateAdInfo.
        loader.cache.remove(ad.adUnitId)
        producer.trySend(event)
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError) {
        loader.context.logger.log("[AdRewardedLoader][onAdLoadFailed] adId=$adUnitId, floor=${loader.currentFloor}, error=$error")
        // The load error event is sent first, whichever branch follows.
        LoadErrorEvent(AdError(error)).also { producer.trySend(it) }
        // When the runtime flag turns off the ad unit error check, every failure takes the generic
        // handleLoadFailure path.
        if (ConfigFlags.isTrue(RuntimeConfigHolder.current.runtime.disable_ad_unit_error_check)) {
            loader.handleLoadFailure(producer, adUnitId, error)
            return
        }
        if (AdErrors.isExpectedFailure(error)) {
            loader.handleLoadFailure(producer, adUnitId, error)
            return
        }
        // Non-retryable codes other than -23 and -24 land here; those two codes fall through to
        // the retry path below.
        if (!AdErrors.isRetryable(error) && error.code != -23 && error.code != -24) {
            if (error.code == -5603) {
                // Wrong ad unit: move on to the next configured one, if any
                loader.retryBackoff = 1
                loader.lastErrorCode = null
                loader.context.analyticsTracker.track("sk_exception", reason = "wrong ad unit")
                // For example, with three ad unit ids at index 1, the index becomes 2 and loading
                // restarts; at index 2 the list is exhausted.
                if (loader.adUnitIndex + 1 < loader.adUnitIds.size) {
                    loader.adUnitIndex++
                    loader.loadCurrentAdUnit()
                    return
                }
                // With the list exhausted, loading stops, the index goes back to the first unit
                // and a final AdLoadErrorEvent is sent, tracked with the elapsed seconds.
                loader.loading = false
                loader.adUnitIndex = 0
                val errorInfo = AdError(error)
                val elapsed = loader.context.timeDiffer.getDiff(loader.loadStartedAt)
                loader.context.analyticsTracker.track(
                    "rewarded_error",
                    duration = elapsed.inWholeSeconds.toInt(),
                    reason = AdErrors.describe(error)
                )
                producer.trySend(AdLoadErrorEvent(errorInfo))
                return
            }
            loader.context.analyticsTracker.track("sk_exception", reason = AdErrors.describe(error))
            loader.handleLoadFailure(producer, adUnitId, error)
            return
        }
        // Retryable error: report it once per distinct code, then retry with exponential backoff
        val code = error.code
        val lastErrorCode = loader.lastErrorCode
        if (lastErrorCode == null || code != lastErrorCode) {
            val elapsed = loader.context.timeDiffer.getDiff(loader.loadStartedAt)
            loader.context.analyticsTracker.track(
                "rewarded_error",
                duration = elapsed.inWholeSeconds.toInt(),
                reason = AdErrors.describe(error)
            )
        }
        loader.lastErrorCode = error.code
        // The delay comes from retryBackoff: 1 gives 0.0s, 2 gives 0.25s, 4 gives 0.75s, 8 gives
        // 1.75s, capped at 10s.
        val delaySeconds = Math.min((loader.retryBackoff - 1) * 0.5 / 2, 10.0)
        // Once the cap is reached, the backoff stops doubling and the delay stays at 10s.
        if (delaySeconds < 10.0) {
            loader.retryBackoff *= 2
        }
        // Any earlier pending retry is cancelled before the new one is stored and launched in the
        // loader's scope.
        loader.retryJob?.cancel()
        loader.retryJob = loader.context.scope.launch {
            RewardedRetryLambda(delaySeconds, loader).run()
        }
    }

    override fun onAdLoaded(ad: MaxAd) {
        // A successful load clears the loading flag, marks the ad as showable and records the load
        // time from currentDuration.
        loader.loading = false
        loader.canShow = true
        loader.loadedAt = loader.context.currentDuration.value
        val adInfo = loader.createAdInfo(
            AdData(ad)
        )
        // With the backoff back at 1 and no last code, a later retryable failure is tracked again
        // and retried with zero delay.
        loader.retryBackoff = 1
        loader.lastErrorCode = null
        loader.createAdInfoRecord(adInfo)
        loader.cache.put(ad.adUnitId, adInfo)
        producer.trySend(
            AdLoadedEvent(adInfo)
        )
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        // Uses the ad info cached at load time; if hiding has already removed it,
        // getOrCreateAdInfo supplies one.
        val adInfo = loader.cache[ad.adUnitId] ?: loader.getOrCreateAdInfo(AdData(ad), callbackName = "onUserRewarded")
        producer.trySend(
            RewardedReceived(adInfo)
        )
    }
}
