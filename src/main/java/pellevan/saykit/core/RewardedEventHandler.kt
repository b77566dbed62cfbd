/*
 * Routes each rewarded-ad event to side effects on the owning fullscreen manager: analytics
 * tracking, live bid updates, revenue and impression reports, and posts to the owner's rewarded
 * flows. All mutable state lives on the owner and its deps, and the handler keeps none of its own.
 * Load and display failures launch a new fetchRewarded on the deps scope instead of awaiting it,
 * so handle returns before the refetch runs. A failed display first resets the owner's per-show
 * fields and watch timer, then either hands over to the interstitial path or reports the failure
 * and closes.
 */
package pellevan.saykit.core

import kotlin.time.Duration
import kotlinx.coroutines.launch
import pellevan.saykit.SayKitAdDisplayedData
import pellevan.saykit.SayKitAdRevenuePaidData

internal class RewardedEventHandler(private val owner: AdManagerFullscreen) {
    suspend fun handle(
        event: RewardedEvent,
    ) {
        when (event) {
            is AdLoadErrorEvent -> {
                // Launched rather than awaited, so the refetch runs after handle has returned.
                owner.deps.scope.launch { owner.fetchRewarded(false, false) }
            }
            is AdLoadedEvent -> {
                val adInfo = event.adInfo

                owner.deps.rewardedStateHolder.adType = AdType.Rewarded
                owner.deps.adStateStore.setAdInfo(adInfo.ad)

                val counter = owner.deps.rewardedStateHolder.rewardedCounter.count
                val count = owner.deps.rewardedStateHolder.rewardedCount
                // Default and Floor units measure from the owner's last rewarded fetch time; other
                // unit types use the ad's own request-to-load span, e.g. requested at 3s and
                // loaded at 7s gives 4 seconds.
                val fetchTime = when (adInfo.unitType) {
                    AdUnitType.Default,
                    AdUnitType.Floor -> owner.deps.timeDiffer.getDiff(owner.lastRewardedFetchTime)
                    else -> adInfo.loadedAt - adInfo.requestedAt
                }

                owner.deps.analyticsTracker.track(
                    type = "rewarded_loaded",
                    value = fetchTime.inWholeSeconds,
                    payload = adInfo.toAdJson(adCounter = counter, adCount = count),
                )
                // The third argument is false for a fresh load, while the reload branch passes
                // true.
                owner.deps.liveUpdates.postBid(AdType.Rewarded, adInfo, false, counter, count, null)
            }
            is ReloadedAdInfo -> {
                val reloadedAdInfo = event.newAdInfo
                val adInfo = event.oldAdInfo

                val adCounter = owner.deps.rewardedStateHolder.rewardedCounter.count
                val adCount = owner.deps.rewardedStateHolder.rewardedCount
                // Age of the previous ad since it loaded, or zero when there was no previous ad.
                val fetchTime = adInfo?.let { owner.deps.timeDiffer.getDiff(it.loadedAt) } ?: Duration.ZERO
                // The value is always 1, the duration is in whole seconds, and the old ad's JSON
                // goes into extra only when an old ad exists.
                owner.deps.analyticsTracker.track(
                    type = "rewarded_reloaded",
                    value = 1,
                    duration = fetchTime.inWholeSeconds,
                    payload = reloadedAdInfo.toAdJson(),
                    extra = adInfo?.toAdJson(),
                )
                owner.deps.liveUpdates.postBid(AdType.Rewarded, reloadedAdInfo, true, adCounter, adCount, null)
            }
            is Displayed -> {
                val adInfo = event.adInfo
                val selectionReason = event.selectionReason
                // The same timestamp becomes the last show time and the impression reporter's
                // display time, so both agree.
                val timestamp = owner.deps.currentDuration.value
                owner.lastRewardedShowTime = timestamp

                owner.deps.rewardedStateHolder.setAdType(AdType.Rewarded, triggerEvent = false)
                // Keeps every other loaded rewarded ad except the shown unit, so the impression
                // payload can list the alternatives.
                val adInfos = owner.deps.rewardedLoader.getAllAdInfos()
                    .filter { it.ad.adUnitId != adInfo.ad.adUnitId }
                val adCounter = owner.deps.rewardedStateHolder.counter.count
                val adCount = owner.deps.rewardedStateHolder.count
                owner.deps.analyticsTracker.track(
                    type = "rewarded_imp",
                    extra = owner.rewardedPlace,
                    payload = adInfo.toAdJson(
                        otherAdInfos = adInfos,
                        selectionReason = selectionReason,
                        adCounter = adCounter,
                        adCount = adCount,
                    ),
                )

                with(adInfo.ad) {
                    owner.deps.revenueReporter.reportPurchaseRevenue(revenue)
                    owner.deps.impressionReporter.report(isRewarded = true, displayTime = timestamp, revenue = revenue)
                    owner.deps.liveUpdates.onVideoAdImpression(AdType.Rewarded, adInfo, null, adCounter, adCount)
                }

                // Marks a rewarded impression for the interstitial-lost tracking, unless disabled in the runtime config
                val lostTracker = owner.deps.interstitialLostTracker
                lostTracker.deps.logger.log("[AdInterstitialLostTracker][rewardedShown]")
                if (!lostTracker.deps.adSettingsProvider.settings.runtime.disable_interstitial_lost.isOne) {
                    lostTracker.isRewardedShown = true
                    // Time comes from the tracker's own deps clock, not the timestamp captured for
                    // the impression above.
                    lostTracker.rewardedShownAt = lostTracker.deps.currentDuration.value
                }

                // Owner bookkeeping runs after all tracking and reporting for the impression.
                with(adInfo.ad) { owner.onDisplayed(adUnitId, networkName, format, revenue) }

                // Posted last, once every report and owner update for this impression is done.
                AdEventBus.send(
                    owner.rewardedDisplayedFlow,
                    SayKitAdDisplayedData(adInfo.ad.adUnitId, adInfo.ad.revenue, adInfo.ad.networkName, adInfo.ad.creativeId),
                )
            }
            is RevenuePaidEvent -> AdEventBus.send(owner.rewardedRevenueFlow, SayKitAdRevenuePaidData(event.adInfo.adUnitId, event.adInfo.revenue, event.adInfo.revenuePrecision))
            is AdClickedEvent -> owner.rewardedClicks++
            is RewardedReceived -> {
                // Cleared again when a display fails.
                owner.rewardReceived = true
                owner.deps.analyticsTracker.track(
                    type = "rewarded_received",
                    payload = event.adInfo.toAdJson(),
                )
            }
            is AdHiddenEvent -> owner.onRewardedClosed(event.adInfo)
            is LoadErrorEvent -> {}
            is RewardedReloadFailed -> event.let {
                val errorEvent = it.error
                val reloadedAdInfo = it.adInfo
                // Measured from when the reloaded ad had loaded.
                val fetchTime = owner.deps.timeDiffer.getDiff(reloadedAdInfo.loadedAt)
                owner.deps.analyticsTracker.track(
                    type = "rewarded_reload_failed",
                    value = 1,
                    duration = fetchTime.inWholeSeconds,
                    payload = describeError(errorEvent.code),
                    extra = reloadedAdInfo.toAdJson(),
                )
            }
            is DisplayFailedEvent -> event.let {
                val errorEvent = it.error
                val adInfo = it.adInfo
                // Captured before the reset below, because the possible interstitial handover
                // needs the old place.
                val interstitialPlace = owner.interstitialPlace

                owner.interstitialWinCount = 0
                owner.rewardedClicks = 0
                owner.interstitialPlace = null

                owner.rewardReceived = false
                owner.currentAd = null
                owner.rewardedWatchDuration = Duration.ZERO

                val watchTimer = owner.deps.adWatchTimer
                // Stops any running watch timer and zeroes its times and flag, so a later show
                // counts from scratch.
                watchTimer.job?.cancel()
                watchTimer.job = null
                watchTimer.elapsedTime = Duration.ZERO
                watchTimer.startTime = Duration.ZERO
                watchTimer.isStarted = false

                // Handover is tried only for an ad not already from a cross-unit source, with a
                // non-final error and the cross-ad-unit setting on; if updateInterstitialFetch
                // returns true, handle returns without failure tracking, the close callback or a
                // rewarded refetch.
                if (adInfo.crossAdUnitSource == null && !errorEvent.isFinal) {
                    if (owner.deps.adSettingsProvider.settings.ads_settings.cross_ad_unit_ad_enabled.isOne) {
                        if (owner.updateInterstitialFetch(interstitialPlace, refetch = true, placeWhenRefetch = owner.rewardedPlace)) {
                            return
                        }
                    }
                }

                // Reached only when no handover took place.
                owner.deps.analyticsTracker.track(
                    type = "rewarded_failed",
                    payload = describeError(errorEvent.code),
                    extra = adInfo.toAdJson(),
                )
                owner.deps.liveUpdates.onAdClosed(AdType.Rewarded)

                // The close callback runs with false while rewardedPlace is still set.
                owner.onRewardedClosedInternal(false, owner.rewardedClosedCallback)
                owner.rewardedPlace = null

                val retryable = adInfo.isRetryable()
                // Unlike the load-error refetch with two false values, this passes true and the
                // ad's retryability.
                owner.deps.scope.launch { owner.fetchRewarded(true, retryable) }
            }
        }
    }
}
