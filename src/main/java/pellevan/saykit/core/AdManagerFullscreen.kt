/*
 * Runs full-screen ads, both interstitial and rewarded, from the show request to the next fetch. A
 * show request passes placement skip rules, a memory check, offerwall checks and a minimum gap
 * since the last show. The code then picks a loaded candidate and hands it to the interstitial
 * waterfall or to the mediation layer. On close it logs timing, clicks and session time, calls the
 * game's callback and starts the next load. A rewarded request can be served by interstitials
 * instead: pickRewarded decides this, showRewardedReplacement shows them, and onInterstitialClosed
 * then reports the reward through the rewarded callback. The mutable fields carry state from a
 * show call to its later close call, and the close and show timestamps gate the next request.
 */
package pellevan.saykit.core

import android.os.Bundle
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import pellevan.saykit.SayKitAdDisplayedData
import pellevan.saykit.SayKitAdRevenuePaidData
import pellevan.saykit.SayKitAdShownData
import pellevan.saykit.SayKitInterstitialClosedCallback
import pellevan.saykit.SayKitRewardedClosedCallback

/**
 * AdTypeSource is delegated to the constructor's deps, and the same object is kept in the deps
 * property. Members of that interface are therefore reachable both directly and through deps.
 */
class AdManagerFullscreen(
    deps: SdkContext,
) : FullscreenAdManager, AdTypeSource by deps {

    val deps: AdTypeSource = deps
    /**
     * Captured once at construction from currentDuration; isStartSkipActive measures time since
     * app start from it.
     */
    var appStartedAt: Duration = deps.currentDuration.value
    /**
     * Set to the current duration when an interstitial or rewarded ad closes. pickRewarded treats
     * it as the last close when applying the interstitial timeout, and while it is null that
     * timeout never applies.
     */
    var startTime: Duration? = null
    /**
     * Set when a show starts and cleared on close; logOverlap reports any new show request made
     * while it is non-null.
     */
    var currentAd: ShowingAd? = null
    val adEventTimes = LinkedHashMap<String, Duration>()
    /**
     * Zero until the first interstitial close, so the first gap check in checkSkip compares the
     * whole current duration against the interval.
     */
    var lastInterstitialClosedAt: Duration = Duration.ZERO
    var interstitialFetchedAt: Duration = Duration.ZERO
    /**
     * Stamped when the waterfall reports an ordinary interstitial as shown. showInterstitial
     * refuses a new show within AdTimeoutDefaults.interstitialDuration of it, and
     * onInterstitialClosed measures show length from it.
     */
    var interstitialShownAt: Duration = Duration.ZERO
    var interstitialSkipDuration: Duration = Duration.ZERO
    /**
     * Reset at each show and close; the close handler logs it only when it is above zero.
     */
    var interstitialClicks: Int = 0
    /**
     * Backoff counter kept between 0 and 10; a reset fetch sets it back to 0.
     */
    var interstitialFetchRetries: Int = 0
    /**
     * Snapshot of the memory warning count, taken at each show and each interstitial close.
     */
    var lowMemoryCountAtShow: Int = 0
    /**
     * Passed as the ad list whenever interstitial log text is built.
     */
    var currentAds: List<AdInfo>? = null
    var interstitialClosedCallback: SayKitInterstitialClosedCallback? = null
    var currentPlace: String? = null
    /**
     * True while the interstitial on screen stands in for a rewarded ad. In onInterstitialClosed
     * it decides whether the close reports a reward to the rewarded callback or calls the
     * interstitial callback.
     */
    var isReplacementAd: Boolean = false
    /**
     * Cleared at each replacement show. Once checkRewardReceived sets it, it stays set for the
     * remaining ads of that waterfall.
     */
    var interstitialRewardGranted: Boolean = false
    var replaceReason: ReplaceReason? = null
    /**
     * Counts InterstitialWins replacements since the last rewarded close; pickRewarded allows that
     * reason only while the count is below interstitial_reward_times.
     */
    var interstitialWinCount: Int = 0
    val interstitialFetchFlow = MutableSharedFlow<Unit>()
    val interstitialClickFlow = MutableSharedFlow<Unit>()
    val interstitialShownFlow = MutableSharedFlow<SayKitAdShownData>()
    val interstitialEventTimes = LinkedHashMap<String, Duration>()
    /**
     * Cleared at rewarded show and close, and passed to the game's callback as the reward result.
     */
    var rewardGranted: Boolean = false
    var lastRewardedClosedAt: Duration = Duration.ZERO
    var rewardedFetchedAt: Duration = Duration.ZERO
    /**
     * Shared by rewarded shows and replacement shows: it drives their gap check, the rewarded
     * watch time and the replacement reward timeout.
     */
    var lastAdShowTime: Duration = Duration.ZERO
    var rewardedClicks: Int = 0
    var rewardedFetchRetries: Int = 0
    var rewardedClosedCallback: SayKitRewardedClosedCallback? = null
    var rewardedPlace: String? = null
    val rewardedFetchFlow = MutableSharedFlow<Unit>()
    val rewardedClickFlow = MutableSharedFlow<Unit>()
    val rewardedShownFlow = MutableSharedFlow<SayKitAdShownData>()
    /**
     * Maps "place_event" keys to the last time that event was logged; it gains one entry for each
     * distinct key.
     */
    val throttledEventTimes = LinkedHashMap<String, Duration>()

    // What the game hears of full-screen ads as they display and are paid for.
    val interstitialDisplayedFlow = MutableSharedFlow<SayKitAdDisplayedData>()
    val interstitialRevenueFlow = MutableSharedFlow<SayKitAdRevenuePaidData>()
    val rewardedDisplayedFlow = MutableSharedFlow<SayKitAdDisplayedData>()
    val rewardedRevenueFlow = MutableSharedFlow<SayKitAdRevenuePaidData>()
    var rewardedWatchDuration: Duration = Duration.ZERO

    /**
     * Suspends until fetching is allowed and any backoff delay has passed, then records the fetch
     * time, logs the ads already loaded and asks mediation for another interstitial.
     */
    suspend fun fetchInterstitial(resetRetries: Boolean, isPostBidding: Boolean) {
        // While the offerwall state flow holds true, the fetch waits for it to turn false, unless
        // the iir_premium flag is on, in which case it proceeds at once.
        val isBlocked = deps.offerwallState.flow.value
        val isPremiumAllowed = RemoteConfigHolder.config.ads_settings.iir_premium.isOne()
        if (isBlocked && !isPremiumAllowed) {
            // Wait until the state is cleared before fetching
            deps.offerwallState.flow.first { !it }
        }
        if (resetRetries) {
            interstitialFetchRetries = 0
        } else {
            // Retry backoff: one more second per failed attempt, up to 10 seconds
            interstitialFetchRetries = minOf(interstitialFetchRetries + 1, 10)
            delay(interstitialFetchRetries.seconds)
        }
        interstitialFetchedAt = deps.currentDuration.value
        // isPostBidding goes to logAdsFetch's third parameter, which becomes the event's value2.
        logAdsFetch("interstitial_fetch", deps.interstitialAds.loadedAds(), isPostBidding)
        deps.appLovinMediation.requestInterstitial()
    }

    /**
     * Same backoff as fetchInterstitial with its own retry counter, but without the offerwall
     * wait.
     */
    suspend fun fetchRewarded(resetRetries: Boolean, isPostBidding: Boolean) {
        if (resetRetries) {
            rewardedFetchRetries = 0
        } else {
            // Retry backoff: one more second per failed attempt, up to 10 seconds
            rewardedFetchRetries = minOf(rewardedFetchRetries + 1, 10)
            delay(rewardedFetchRetries.seconds)
        }
        rewardedFetchedAt = deps.currentDuration.value
        logAdsFetch("rewarded_fetch", deps.rewardedAds.loadedAds(), isPostBidding)
        deps.appLovinMediation.requestRewarded()
    }

    /**
     * Returns at once when the local config disables interstitials; otherwise the fetch, with its
     * offerwall wait and backoff, runs in a coroutine on deps.scope.
     */
    fun loadInterstitial(resetRetries: Boolean, isPostBidding: Boolean) {
        if (deps.localConfig.config.disableInterstitial) return
        deps.scope.launch {
            fetchInterstitial(resetRetries, isPostBidding)
        }
    }

    /**
     * Decides whether a rewarded request is served by interstitials instead,
     * or skipped because of a recent close or an empty rewarded fill.
     */
    fun pickRewarded(
        preferInterstitial: Boolean,
    ): RewardedPick {
        val adsSettings = RemoteConfigHolder.config.ads_settings
        if (!adsSettings.interstitial_reward_enabled.isOne()) {
            return RewardedPickNone
        }
        // preferInterstitial is inverted into preferMaxEcpm for both pickers. showRewarded passes
        // false here, so candidates are compared by max eCPM; getRewardedAvailability passes true.
        val preferMaxEcpm = !preferInterstitial
        val rewarded = deps.rewardedAds.pickRewardedCandidate(preferMaxEcpm)?.first
        val inter = deps.interstitialAds.pickInterstitialCandidate(true, preferMaxEcpm)
        if (inter == null) {
            // The remote value is capped at 10 seconds: 30 gives 10 s, 4 gives 4 s, and 0 turns
            // the timeout off.
            val timeout = minOf(RemoteConfigHolder.config.ads_settings.iir_second_timeout, 10).seconds
            if (timeout == Duration.ZERO) return RewardedPickNone
            if (rewarded == null) {
                return RewardedPickNone
            }
            val closedAt = startTime
            // With no interstitial candidate but a rewarded one, a request inside the timeout is
            // skipped. Example: with a 5 s timeout, a last close that timeDiffer puts 3 s back
            // gives InterstitialTimeout, and one 6 s back gives none.
            if (closedAt != null && deps.timeDiffer.getDiff(closedAt) < timeout) {
                return RewardedPickTimeout(Reason.InterstitialTimeout)
            }
            return RewardedPickNone
        }
        val selected = inter.first
        val reason = inter.second
        val winsNeeded = adsSettings.interstitial_reward_times
        // With interstitial_reward_times at 0, the live-replace flag, read under the live-updates
        // lock, replaces any rewarded request that has an interstitial candidate, whether or not
        // rewarded has fill.
        if (winsNeeded == 0) {
            val liveUpdates = deps.liveUpdates
            val isLiveReplace = synchronized(liveUpdates.lock) { liveUpdates.isLiveReplaceEnabled }
            if (isLiveReplace) {
                return RewardedPickSelected(selected, reason, ReplaceReason.LiveReplace)
            }
        }
        // Without a rewarded candidate, iir_empty_fill chooses between skipping the request and
        // serving the interstitials as RewardedNoFill.
        if (rewarded == null) {
            if (adsSettings.iir_empty_fill.isOne()) {
                return RewardedPickTimeout(Reason.RewardedEmptyFill)
            }
            return RewardedPickSelected(selected, reason, ReplaceReason.RewardedNoFill)
        }
        // Interstitials win only while the win count is below the limit and their summed revenue
        // beats the rewarded candidate. Example: limit 2, count 1, interstitials 0.3 + 0.4 against
        // rewarded 0.6 gives InterstitialWins, and showRewarded then raises the count to 2.
        if (winsNeeded > 0 && interstitialWinCount < winsNeeded) {
            if (selected.sumOf { it.ad.revenue } > rewarded.ad.revenue) {
                return RewardedPickSelected(selected, reason, ReplaceReason.InterstitialWins)
            }
            return RewardedPickNone
        }
        // Reached with a zero limit and no live replace, with a used-up limit, or with a negative
        // limit; the request then falls back to the real rewarded ad.
        return RewardedPickNone
    }

    /**
     * Returns `true` if the placement must not show an ad right now.
     */
    fun checkSkip(
        placementName: String,
        allowAny: Boolean,
        skipOffset: Duration,
    ): Boolean {
        var place = RemoteConfigHolder.config.findAdsPlace(placementName)
        // An unknown placement is logged and then treated as on when allowAny is set, as the
        // rewarded callers pass it. Interstitial callers pass false, so the placement is treated
        // as off and goes through the "default" group rules.
        if (place == null) {
            logThrottledEvent(placementName, "ads_place_not_found")
            place = if (allowAny) {
                AdPlacement(placementName, "default", AdStatusOn())
            } else {
                AdPlacement(placementName, "default", AdStatusOff())
            }
        }
        when (place.status) {
            is AdStatusOn -> {
                return false
            }
            is AdStatusDisabled -> {
                logThrottledEvent(placementName, "ads_off")
                return true
            }
            is AdStatusOff -> {
                // For off placements the group rules decide, in this order: smart skip, start
                // skip, first-interstitial bookkeeping, then the gap since each ad type last
                // closed.
                val group = place.group
                var popup = RemoteConfigHolder.config.findAdsGroup(group)
                val liveUpdates = deps.liveUpdates
                val updates = synchronized(liveUpdates.lock) { liveUpdates.skipOverrides }
                // Live overrides replace the group's skip durations
                if (
                    updates.skipAfterStart != null ||
                    updates.skipAfterFirstAppStart != null ||
                    updates.skipAfterInterstitial != null ||
                    updates.skipAfterRewarded != null
                ) {
                    // Each missing override becomes zero, so setting any one override also zeroes
                    // the other three durations instead of keeping the group's values.
                    val skipAfterStart = DurationValue(updates.skipAfterStart?.seconds ?: Duration.ZERO)
                    val skipAfterInterstitial = DurationValue(updates.skipAfterInterstitial?.seconds ?: Duration.ZERO)
                    val skipAfterRewarded = DurationValue(updates.skipAfterRewarded?.seconds ?: Duration.ZERO)
                    val skipAfterFirstAppStart = DurationValue(updates.skipAfterFirstAppStart?.seconds ?: Duration.ZERO)
                    popup = if (popup == null) {
                        PopupConfig(
                            skipAfterStart = skipAfterStart,
                            skipAfterInterstitial = skipAfterInterstitial,
                            skipAfterRewarded = skipAfterRewarded,
                            skipAfterFirstAppStart = skipAfterFirstAppStart,
                        )
                    } else {
                        popup.copy(
                            skipAfterStart = skipAfterStart,
                            skipAfterInterstitial = skipAfterInterstitial,
                            skipAfterRewarded = skipAfterRewarded,
                            skipAfterFirstAppStart = skipAfterFirstAppStart,
                        )
                    }
                }
                // With neither a group config nor overrides the placement is skipped; the missing
                // group is logged only when the placement names one.
                if (popup == null) {
                    if (group != null) logThrottledEvent(group, "ads_group_not_found")
                    return true
                }
                if (isSmartSkipAllowed(popup, placementName)) {
                    return true
                }
                if (isStartSkipActive(popup, skipOffset, placementName)) {
                    return true
                }
                // The flag is set the first time a placement gets past the start skip, before the
                // gap check below and before any ad is shown. From then on isStartSkipActive uses
                // skipAfterStart.
                if (!deps.sessionState.isFirstInterstitialShown) {
                    deps.sessionState.isFirstInterstitialShown = true
                    val sessionCount = deps.sessionState.sessionCount
                    val skip = popup.skipAfterFirstAppStart.value
                    if (sessionCount <= 1 && skip > Duration.ZERO && placementName != null) {
                        deps.analyticsTracker.logEvent(
                            "sk_first_inter_shown",
                            value = skip.inWholeSeconds,
                            value2 = sessionCount.toLong(),
                        )
                    }
                }
                // Both gaps must exceed their interval minus skipOffset. Example: with
                // skipAfterInterstitial at 60 s and a 10 s offset, an interstitial closed 55 s ago
                // passes, while one closed 45 s ago is skipped.
                val now = deps.currentDuration.value
                if (now - lastInterstitialClosedAt > popup.skipAfterInterstitial.value - skipOffset &&
                    now - lastRewardedClosedAt > popup.skipAfterRewarded.value - skipOffset
                ) {
                    return false
                }
                if (placementName != null) logThrottledEvent(placementName, "ads_skip")
                return true
            }
        }
        return true
    }

    /**
     * Waterfall callback for an ordinary interstitial. It stamps the show time used by the next
     * gap check and by the close, starts the session tracker that onInterstitialClosed stops, and
     * logs interstitial_tag with no replace reason.
     */
    fun onInterstitialShown(
        place: String,
        ad: AdInfo,
    ) {
        interstitialShownAt = deps.currentDuration.value
        deps.sessionTracker.start()
        logInterstitialTag(ad, place, currentAds, null)
    }

    /**
     * Shows interstitials for a rewarded request; showRewarded has already run the placement skip
     * and the pick. The only gates left are the offerwall flag and the gap since lastAdShowTime.
     * It then writes the replacement state that onInterstitialClosed reads, stores the game's
     * callback as the rewarded one, logs sk_interstitial_reward with revenue in micros for both
     * sides and the win count, and starts the waterfall.
     */
    fun showRewardedReplacement(
        ads: List<AdInfo>,
        selectReason: AdShowOptions,
        placementName: String,
        replaceReason: ReplaceReason,
        isCrossAdUnitFallback: Boolean,
        closedCallback: SayKitRewardedClosedCallback?,
    ): Boolean {
        deps.logger.log(
            "[AdManagerFullscreen][showReplacement]" +
                " interstitialAds=$ads," +
                " selectReason=$selectReason," +
                " place=$placementName," +
                " replaceReason=${replaceReason.value}," +
                " isCrossAdUnitFallback=$isCrossAdUnitFallback"
        )

        val offerwallShown = deps.sdkState.offerwallShown
        if (offerwallShown) {
            reportOfferwallConflict(AdType.Interstitial)
            return false
        }

        val currentMs = deps.currentDuration.value
        val showTimeout = currentMs - lastAdShowTime
        // A request within AdTimeoutDefaults.interstitialDuration of the last rewarded or
        // replacement show is dropped before any state changes.
        if (showTimeout <= AdTimeoutDefaults.interstitialDuration) return false

        interstitialClicks = 0
        lowMemoryCountAtShow = deps.memoryWarningCounter.count()
        currentPlace = placementName
        isReplacementAd = true
        interstitialRewardGranted = false
        // The watch time counts from here, also for a replacement that then fails to display.
        lastAdShowTime = currentMs
        this.replaceReason = replaceReason
        rewardedClosedCallback = closedCallback

        // The rewarded candidate is read only for the log event below; it is not shown.
        val pickReward = deps.rewardedAds.pickRewardedCandidate(false)
        val rewardAd = pickReward?.first

        // ads.first() requires a non-empty list.
        currentAd = ShowingInterstitial(ads.first().ad.networkName)
        deps.analyticsTracker.logEvent(
            "sk_interstitial_reward",
            value = ads.sumOf { it.ad.revenueMicros() },
            value2 = rewardAd?.ad?.revenueMicros() ?: 0L,
            value3 = interstitialWinCount.toLong(),
            label = ads.toText(),
            message = rewardAd?.let { listOf(it).toText() },
        )

        // The callback passes along the start time captured above, so
        // onInterstitialReplacementClosed sets lastAdShowTime to the request time rather than the
        // display time.
        deps.interstitialWaterfall.showInterstitials(
            ads = ads,
            selectReason = selectReason,
            placement = placementName,
            isCrossAdUnitFallback = isCrossAdUnitFallback,
            callback = { ad -> onInterstitialReplacementClosed(currentMs, placementName, ad) },
        )

        return true
    }

    /**
     * In a first session with a positive first-start delay, that delay applies until the first
     * interstitial passes checkSkip's start rule, and skipAfterStart applies after that. Every
     * other session uses skipAfterStart.
     */
    fun isStartSkipActive(
        np: PopupConfig,
        skip: Duration,
        place: String?,
    ): Boolean {
        val sinceStart = deps.timeDiffer.getDiff(appStartedAt)
        var skipDuration = np.skipAfterFirstAppStart.value
        if (deps.sessionState.sessionCount <= 1 && skipDuration > Duration.ZERO) {
            if (deps.sessionState.isFirstInterstitialShown) {
                skipDuration = np.skipAfterStart.value
            }
        } else {
            skipDuration = np.skipAfterStart.value
        }
        // The ad is skipped while time since app start is at most the delay minus skip. Example:
        // with a 120 s delay and skip 20 s, the ad is skipped at 90 s and allowed at 101 s.
        if (sinceStart <= skipDuration - skip) {
            if (place != null) logThrottledEvent(place, "ads_skip_start")
            return true
        }
        return false
    }

    /**
     * value is 1 when at least one loaded ad is not post-bidding, and 0 when the list is empty or
     * every ad is post-bidding. value2 carries the third argument, which the fetchers fill with a
     * post-bidding flag.
     */
    fun logAdsFetch(eventType: String, ads: List<AdInfo>, rewardedAds: Boolean) {
        val flag = if (ads.isEmpty()) 0L else {
            if (ads.all { it.isPostBidding() }) 0L else 1L
        }
        deps.analyticsTracker.logEvent(
            eventType,
            value = flag,
            value2 = if (rewardedAds) 1L else 0L,
            label = ads.toText(),
        )
    }

    /**
     * Sends the ad_impression analytics event with revenue in USD unless it is disabled remotely
     * or revenue is zero or less. The four descriptive parameters are added only when full data is
     * enabled.
     */
    fun logAdImpression(adUnitName: String?, adSource: String?, adFormat: String?, revenue: Double) {
        val runtime = RemoteConfigHolder.config.runtime
        if (runtime.disable_firebase_ad_impression.isOne() || revenue <= 0.0) return
        val params = Bundle().apply {
            putDouble("value", revenue)
            putString("currency", "USD")
            if (runtime.firebase_ad_impression_full_data.isOne()) {
                putString("ad_format", adFormat)
                putString("ad_platform", "appLovin")
                putString("ad_source", adSource)
                putString("ad_unit_name", adUnitName)
            }
        }
        deps.firebase.analytics.logEvent("ad_impression", params)
    }

    /**
     * Logs sk_exception with the type of ad that was refused because the offerwall is showing.
     */
    fun reportOfferwallConflict(adType: AdType) {
        deps.analyticsTracker.logEvent(
            "sk_exception",
            label = "Offerwall is showing",
            message = adType.asText(),
        )
    }

    /**
     * Shows an interstitial unless the placement is skipped, memory is low, nothing is loaded,
     * the offerwall is showing or the previous show was too recent.
     *
     * Returns `true` if a show was started.
     */
    fun showInterstitial(
        placementName: String?,
        skipDuration: Duration,
        isCrossAdUnitFallback: Boolean,
        closedCallback: SayKitInterstitialClosedCallback?,
    ): Boolean {
        logOverlap("Interstitial")

        if (deps.localConfig.config.disableInterstitial) return false

        if (deps.offerwallState.flow.value) return false

        // Null and blank names map to fixed names, so skip rules, throttled logs and currentPlace
        // always have a key; other names are trimmed, so " menu " is checked as "menu".
        val skipPlacement = when {
            placementName == null -> "ad_interstitial_null"
            placementName.trim().isEmpty() -> "ad_interstitial_empty"
            else -> placementName.trim()
        }
        if (checkSkip(skipPlacement, false, skipDuration)) return false
        if (!canShowByMemory(enableLogging = true)) return false

        if (!deps.appLovinMediation.isInterstitialReady()) {
            logThrottledEvent(skipPlacement, "interstitial_not_loaded")
            return false
        }

        // sdkState.offerwallShown is checked in addition to the offerwall state flow tested above.
        val offerwallShown = deps.sdkState.offerwallShown
        if (offerwallShown) {
            reportOfferwallConflict(AdType.Interstitial)
            return false
        }

        val showTimeout = deps.currentDuration.value - interstitialShownAt
        // Two shows are at least AdTimeoutDefaults.interstitialDuration apart, measured from the
        // last displayed ordinary interstitial.
        if (showTimeout <= AdTimeoutDefaults.interstitialDuration) return false

        interstitialClosedCallback = closedCallback
        interstitialClicks = 0
        lowMemoryCountAtShow = deps.memoryWarningCounter.count()
        currentPlace = skipPlacement
        interstitialSkipDuration = skipDuration
        isReplacementAd = false
        replaceReason = null

        // Picks with preferMaxEcpm true. The pair holds the list of ads for the waterfall and the
        // reason they were chosen.
        val picald = deps.interstitialAds.pickInterstitialCandidate(false, true)
        if (picald == null) {
            val msg = "[AdManagerFullscreen][showInterstitial] Can't find interstitial to show for placement=$skipPlacement"
            deps.analyticsTracker.logEvent("sk_error", label = msg)
            return false
        }

        val bestAd = picald.first
        val selectReason = picald.second

        currentAd = ShowingInterstitial(bestAd.first().ad.networkName)

        // When the waterfall displays an ad, onInterstitialShown stamps the show time and starts
        // the session tracker.
        deps.interstitialWaterfall.showInterstitials(
            ads = bestAd,
            selectReason = selectReason,
            placement = skipPlacement,
            isCrossAdUnitFallback = isCrossAdUnitFallback,
            callback = { ad -> onInterstitialShown(skipPlacement, ad) },
        )

        return true
    }

    /**
     * A non-null replaceReason marks the ad as a replacement, and LiveReplace also marks it as
     * live.
     */
    fun logInterstitialTag(
        ad: AdInfo,
        place: String?,
        interstitialAds: List<AdInfo>?,
        replaceReason: ReplaceReason?,
    ) {
        val adText = ad.toText(
            isReplacementAd = replaceReason != null,
            isLiveReplacementAd = replaceReason == ReplaceReason.LiveReplace,
            ads = interstitialAds,
        )
        deps.analyticsTracker.logEvent("interstitial_tag", label = place, message = adText)
    }

    /**
     * Runs for each ad that closes in a waterfall. Every close checks the replacement reward, logs
     * clicks and close timing, stops the session tracker, emits to interstitialShownFlow and
     * stamps the close time. Only the last ad clears the current ad, calls the game's callback,
     * stamps startTime and reloads.
     */
    suspend fun onInterstitialClosed(
        ad: AdInfo,
    ) {
        val currentMs = deps.currentDuration.value
        // Replacement shows are timed from lastAdShowTime and ordinary shows from
        // interstitialShownAt.
        val showTimeout = currentMs - if (isReplacementAd) lastAdShowTime else interstitialShownAt
        val adText = ad.toText(
            isReplacementAd = isReplacementAd,
            isLiveReplacementAd = replaceReason == ReplaceReason.LiveReplace,
            ads = currentAds,
        )
        val multiAdInfo = ad.multiAdInfo
        // A single ad is always last; in a multi-ad show only index size - 1 is, so index 1 of 3
        // is not last and index 2 is.
        val isLastAd = multiAdInfo == null || multiAdInfo.index == multiAdInfo.ads.size - 1
        val rewarded = checkRewardReceived(adText, isFallbackReward = true, isLastAd = isLastAd)
        if (interstitialClicks > 0) {
            deps.analyticsTracker.logEvent(
                "interstitial_click",
                value = interstitialClicks.toLong(),
                label = adText,
            )
        }
        val tracker = deps.sessionTracker
        val sessionTime: Duration
        // Stops the session tracker inline: it adds the running stretch unless paused, reads the
        // total, then cancels the job and zeroes every field so the next start begins fresh.
        if (!tracker.isStarted) {
            sessionTime = Duration.ZERO
        } else {
            if (!tracker.isPaused) {
                val trackerNow = tracker.dependencies.currentDuration.value
                tracker.elapsed = tracker.elapsed + (trackerNow - tracker.startedAt)
            }
            sessionTime = tracker.elapsed
            tracker.job?.cancel()
            tracker.job = null
            tracker.startedAt = Duration.ZERO
            tracker.elapsed = Duration.ZERO
            tracker.isStarted = false
        }
        deps.analyticsTracker.logEvent(
            "interstitial_close",
            value = showTimeout.inWholeSeconds,
            value2 = sessionTime.inWholeSeconds,
            label = adText,
        )
        ShowDurationStats.onAdClosed(showTimeout.inWholeSeconds.toInt())

        deps.liveUpdates.onAdClosed(AdType.Interstitial)

        interstitialShownFlow.emitSafely(
            SayKitAdShownData(
                deps.currentDateTime.value,
                ad.ad.networkName,
                ad.ad.networkPlacement,
            )
        )
        lastInterstitialClosedAt = currentMs

        val startRewarded = isLastAd
        interstitialClicks = 0
        lowMemoryCountAtShow = deps.memoryWarningCounter.count()

        if (startRewarded) {
            currentPlace = null
            currentAd = null
        }
        // Earlier ads in a waterfall stop here and keep the callbacks and replacement state for
        // the next ad.
        if (!isLastAd) return

        // A replacement reports checkRewardReceived's result to the rewarded callback. Otherwise
        // the interstitial callback runs, and any throwable it raises is recorded and logged so
        // the reload below still happens.
        if (isReplacementAd) {
            onRewardedClosedInternal(
                rewarded = rewarded,
                closedCallback = rewardedClosedCallback,
            )
            rewardedClosedCallback = null
        } else {
            val callback = interstitialClosedCallback
            if (callback != null) {
                try {
                    callback.invoke()
                } catch (e: Throwable) {
                    deps.crashReporter.crashlytics.recordException(e)
                    deps.analyticsTracker.logEvent(
                        "sk_exception",
                        label = "[AdManagerFullscreen][callInterstitialClosedCallback]",
                        message = e.message,
                    )
                }
            }
            interstitialClosedCallback = null
        }

        // startTime opens the InterstitialTimeout window that pickRewarded checks.
        startTime = deps.currentDuration.value

        // The reload resets the backoff; the closed ad's post-bidding flag goes into the fetch
        // log.
        loadInterstitial(true, ad.isPostBidding())
    }

    /**
     * For an interstitial shown in place of a rewarded ad, reports whether the reward is granted.
     */
    fun checkRewardReceived(
        place: String,
        isFallbackReward: Boolean,
        isLastAd: Boolean,
    ): Boolean {
        if (!isReplacementAd) return false

        // The watch time counts from the replacement's show, which set lastAdShowTime.
        val shownTimeout = deps.timeDiffer.getDiff(lastAdShowTime)
        // The reward is granted once the time since the show reaches interstitial_reward_timeout.
        // Example: with a 15 s timeout, a close at 16 s grants it and a close at 10 s does not.
        val useFallback =
            shownTimeout >= RemoteConfigHolder.config.ads_settings.interstitial_reward_timeout.seconds

        // Only fallback checks set the flag, and it stays set until the next replacement show.
        if (isFallbackReward && useFallback) interstitialRewardGranted = true

        // Only the last ad logs rewarded_received and returns true; earlier ads return false even
        // when the reward is granted.
        if (isLastAd && interstitialRewardGranted) {
            deps.analyticsTracker.logEvent(
                "rewarded_received",
                value3 = 1L,
                label = place,
            )
            return true
        }
        return false
    }

    /**
     * Waterfall callback for a replacement. It writes the start time captured in
     * showRewardedReplacement back to lastAdShowTime, starts the session tracker and logs
     * interstitial_tag with the replace reason.
     */
    fun onInterstitialReplacementClosed(
        currentMs: Duration,
        place: String,
        ad: AdInfo,
    ) {
        lastAdShowTime = currentMs

        deps.sessionTracker.start()
        logInterstitialTag(
            ad = ad,
            place = place,
            interstitialAds = currentAds,
            replaceReason = replaceReason,
        )
    }

    /**
     * Uses the same naming and skip as showRewarded, but the pick prefers interstitials and
     * nothing is shown or counted. A selected replacement counts as available and a timeout
     * reports its reason; otherwise the answer follows mediation's rewarded readiness.
     */
    fun getRewardedAvailability(placementName: String?): RewardedAvailability {
        val skipPlacement = when {
            placementName == null -> "ad_rewarded_null"
            placementName.trim().isEmpty() -> "ad_rewarded_empty"
            else -> placementName.trim()
        }
        if (checkSkip(skipPlacement, true, Duration.ZERO)) {
            return RewardedUnavailable
        }
        when (val select = pickRewarded(preferInterstitial = true)) {
            is RewardedPickSelected -> return RewardedAvailable
            is RewardedPickTimeout -> return RewardedSkipped(select.reason)
            is RewardedPickNone -> Unit
        }
        if (deps.appLovinMediation.isRewardedReady()) {
            return RewardedAvailable
        }
        return RewardedUnavailable
    }

    fun canShowByMemory(enableLogging: Boolean): Boolean {
        val runtime = RemoteConfigHolder.config.runtime
        if (!runtime.ads_free_memory_check_enabled.isOne()) {
            return true
        }
        val count = deps.memoryWarningCounter.count()
        // With the check on, shows are blocked while the warning count is from 1 to
        // ads_free_memory_count. Example: with a limit of 3, counts 1 to 3 block, while 0 and 4
        // allow.
        if (count > 0 && count <= runtime.ads_free_memory_count) {
            if (enableLogging) {
                deps.analyticsTracker.logEvent("interstitial_memory_skip", value = count.toLong())
            }
            return false
        }
        return true
    }

    /**
     * Logs sk_error when a show is requested while currentAd still holds an ad; it only logs and
     * never blocks the request.
     */
    fun logOverlap(adName: String) {
        if (RemoteConfigHolder.config.runtime.disable_ad_overlap_check.isOne()) return
        val ad = currentAd ?: return
        when (ad) {
            is ShowingInterstitial -> deps.analyticsTracker.logEvent(
                "sk_error",
                label = "Interstitial ad is showing now",
                message = adName,
            )
            is ShowingRewarded -> deps.analyticsTracker.logEvent(
                "sk_error",
                label = "Rewarded ad is showing now",
                message = adName,
            )
        }
    }

    /**
     * Shows a rewarded ad, or interstitials in its place when [pickRewarded] selects them.
     *
     * Returns `true` if a show was started.
     */
    fun showRewarded(
        placementName: String?,
        isCrossAdUnitFallback: Boolean,
        closedCallback: SayKitRewardedClosedCallback?,
    ): Boolean {
        logOverlap("Rewarded")

        val skipPlacement = when {
            placementName == null -> "ad_rewarded_null"
            placementName.trim().isEmpty() -> "ad_rewarded_empty"
            else -> placementName.trim()
        }
        if (checkSkip(skipPlacement, true, Duration.ZERO)) return false

        // A selected InterstitialWins replacement raises the win count before
        // showRewardedReplacement runs.
        when (val select = pickRewarded(preferInterstitial = false)) {
            is RewardedPickSelected -> {
                if (select.reason == ReplaceReason.InterstitialWins) interstitialWinCount++
                return showRewardedReplacement(
                    select.ads,
                    select.selectReason,
                    skipPlacement,
                    select.reason,
                    isCrossAdUnitFallback,
                    closedCallback,
                )
            }
            is RewardedPickTimeout -> {
                // A timeout pick logs rewarded_skip with its reason and shows nothing.
                deps.analyticsTracker.logEvent("rewarded_skip", label = select.reason.value)
                return false
            }
            is RewardedPickNone -> Unit
        }

        if (!deps.appLovinMediation.isRewardedReady()) {
            logThrottledEvent(skipPlacement, "rewarded_not_loaded")
            return false
        }

        val offerwallShown = deps.sdkState.offerwallShown
        if (offerwallShown) {
            reportOfferwallConflict(AdType.Rewarded)
            return false
        }

        val currentMs = deps.currentDuration.value
        val showTimeout = currentMs - lastAdShowTime
        if (showTimeout <= AdTimeoutDefaults.interstitialDuration) return false

        // Show state is written and the session tracker started before the candidate pick below.
        rewardedClosedCallback = closedCallback
        rewardedClicks = 0
        rewardedPlace = skipPlacement
        rewardGranted = false
        lastAdShowTime = currentMs
        deps.sessionTracker.start()

        // Prefers max eCPM and returns the ad paired with its select reason.
        val picald = deps.rewardedAds.pickRewardedCandidate(true)
        if (picald == null) {
            val msg = "[AdManagerFullscreen][showRewarded] Can't find rewarded to show for placement=$skipPlacement"
            deps.analyticsTracker.logEvent("sk_error", label = msg)
            return false
        }

        val bestAd = picald.first
        val selectReason = picald.second

        currentAd = ShowingRewarded(bestAd.ad.networkName)

        deps.analyticsTracker.logEvent(
            "rewarded_tag",
            label = skipPlacement,
            message = bestAd.toText(),
        )

        // The rewarded ad goes straight to mediation rather than through the interstitial
        // waterfall.
        deps.appLovinMediation.showRewarded(bestAd, selectReason, skipPlacement, isCrossAdUnitFallback)

        return true
    }

    /**
     * Close handler for a real rewarded ad. It logs clicks, watch time since lastAdShowTime and
     * session time, then calls the game's callback with rewardGranted and emits to
     * rewardedShownFlow. It then resets per-show state and launches a rewarded fetch with the
     * backoff reset.
     */
    suspend fun onRewardedClosed(
        ad: AdInfo,
    ) {
        val adText = ad.toText()
        val currentMs = deps.currentDuration.value
        val showTimeout = currentMs - lastAdShowTime
        if (rewardedClicks > 0) {
            deps.analyticsTracker.logEvent(
                "rewarded_click",
                value = rewardedClicks.toLong(),
                label = adText,
            )
        }
        // Stops the session tracker the same way as onInterstitialClosed does.
        val tracker = deps.sessionTracker
        val sessionTime: Duration
        if (!tracker.isStarted) {
            sessionTime = Duration.ZERO
        } else {
            if (!tracker.isPaused) {
                val trackerNow = tracker.dependencies.currentDuration.value
                tracker.elapsed = tracker.elapsed + (trackerNow - tracker.startedAt)
            }
            sessionTime = tracker.elapsed
            tracker.job?.cancel()
            tracker.job = null
            tracker.startedAt = Duration.ZERO
            tracker.elapsed = Duration.ZERO
            tracker.isStarted = false
        }
        deps.analyticsTracker.logEvent(
            "rewarded_close",
            value = showTimeout.inWholeSeconds,
            value2 = sessionTime.inWholeSeconds,
            label = adText,
        )
        ShowDurationStats.onAdClosed(showTimeout.inWholeSeconds.toInt())

        deps.liveUpdates.onAdClosed(AdType.Rewarded)

        // The callback is cleared right after the call, so a later close finds it null and calls
        // nothing.
        onRewardedClosedInternal(rewardGranted, rewardedClosedCallback)
        rewardedClosedCallback = null

        rewardedShownFlow.emitSafely(
            SayKitAdShownData(
                deps.currentDateTime.value,
                ad.ad.networkName,
                ad.ad.networkPlacement,
            )
        )
        lastRewardedClosedAt = currentMs
        // Resetting the count lets interstitials win up to interstitial_reward_times times again.
        interstitialWinCount = 0
        rewardedClicks = 0
        rewardedPlace = null
        rewardGranted = false
        currentAd = null
        startTime = deps.currentDuration.value
        val isPostBidding = ad.isPostBidding()
        deps.scope.launch {
            fetchRewarded(true, isPostBidding)
        }
    }

    /**
     * Null means there is nothing to call. A throwable from the game's callback is recorded and
     * logged with the reward flag instead of reaching the close handler.
     */
    fun onRewardedClosedInternal(
        rewarded: Boolean,
        closedCallback: SayKitRewardedClosedCallback?,
    ) {
        if (closedCallback == null) return
        try {
            closedCallback.invoke(rewarded)
        } catch (e: Throwable) {
            deps.crashReporter.crashlytics.recordException(e)
            deps.analyticsTracker.logEvent(
                "sk_exception",
                label = "[AdManagerFullscreen][callRewardedClosedCallback] rewarded=$rewarded",
                message = e.message,
            )
        }
    }

    /**
     * Logs [eventName] for [place] at most once per repeat interval.
     */
    fun logThrottledEvent(place: String?, eventName: String) {
        // The key joins place and event name; a null place becomes the text "null" and is
        // throttled apart from named places.
        val key = "${place}_$eventName"
        val now = deps.currentDuration.value
        val lastLoggedAt = throttledEventTimes[key]
        if (lastLoggedAt == null) {
            throttledEventTimes[key] = now
            deps.analyticsTracker.logEvent(eventName, label = place)
            return
        }
        // A repeat is logged only after AdTimeoutDefaults.eventRepeatInterval. Suppressed calls
        // leave the stored time unchanged, so the interval counts from the last actual log.
        if (now - lastLoggedAt >= AdTimeoutDefaults.eventRepeatInterval) {
            throttledEventTimes[key] = now
            deps.analyticsTracker.logEvent(eventName, label = place)
        }
    }

    /**
     * Every switch, meaning the group flag, the local config and the remote disable_smart, must
     * allow smart mode, and the session state must be ready. The ad is then skipped while the
     * session is short enough and the session count is low enough.
     */
    fun isSmartSkipAllowed(np: PopupConfig, place: String?): Boolean {
        if (!np.smartEnabled.value) return false
        if (!deps.localConfig.config.enableSmartInterstitials) return false
        val config = RemoteConfigHolder.config
        if (config.runtime.disable_smart.isOne()) return false
        if (!deps.sessionState.isReady()) return false
        val sdkSettings = config.ads_settings
        val sessionHolder = deps.sessionHolder
        // Refresh and read happen under the holder's monitor, so the duration is read right after
        // it is updated.
        val sessionMs = synchronized(sessionHolder) {
            sessionHolder.refresh()
            sessionHolder.sessionDuration
        }
        // Example: with a 60 s delay and 2 max sessions, 40 s into session 2 skips, while 70 s in,
        // or session 3, does not.
        if (sessionMs > sdkSettings.smart_interstitial_delay.seconds) return false
        if (deps.sessionState.sessionCount > sdkSettings.smart_interstitial_max_sessions) return false
        if (place != null) logThrottledEvent(place, "ads_skip_smart")
        return true
    }
}
