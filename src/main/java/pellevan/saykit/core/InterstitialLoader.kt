/*
 * Runs a waterfall of MAX interstitial ad units next to the post-bidding, pre-bidding and lite
 * stores, and picks which loaded ad, or pair of ads, to show. loadAds resets the unit cursor and
 * floor state, then calls loadNext, which loads one unit at a time. onAdLoadFailed moves
 * floorIndex or currentIndex forward and calls loadNext again until no units remain, then sends
 * LoadFailed. Loaded ads are kept in adInfos by ad unit id, and collectAds merges them with each
 * store's current ad for selection. init fills ads and starts the collectors that feed
 * scheduleLoad and reloadEvents; before it runs, the waterfall has no units to load.
 */
package pellevan.saykit.core

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.merge
import pellevan.shared.util.asString

/**
 * RuntimeDeps members used without a qualifier are forwarded to deps through delegation.
 */
class InterstitialLoader(val deps: SdkContext) : Callback, RuntimeDeps by deps {
    /**
     * Set before the first suspension point in init, so a second call returns early even while the
     * first is still awaiting.
     */
    var initialized = false
    val ads = mutableListOf<MaxInterstitialAd>()
    /**
     * Index into ads of the unit being loaded. loadAds resets it to 0, and so does onAdLoadFailed
     * after the last unit fails.
     */
    var currentIndex = 0
    /**
     * Counts the pairs returned by selectAdToShow. pickBidPair refuses a pair once this count
     * reaches a non-zero lite limit.
     */
    var attemptCount = 0
    /**
     * True from the start of a load in loadNext until the waterfall stops. While it is set,
     * loadAds skips starting a new waterfall.
     */
    var isLoading = false
    val reloadEvents = MutableSharedFlow<Any?>()
    /**
     * One buffered slot that drops the oldest value, so tryEmit in loadNext never fails for lack
     * of room.
     */
    val loadNextEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * Only the first loadAds call waits for the pre-bid in waitForBid.
     */
    var isFirstLoad = true
    var isDisabled = false
    /**
     * Holds the single pending delayed reload; scheduleLoad cancels the old job before it starts a
     * new one.
     */
    var reloadJob: Job? = null

    var loadStartTime: Duration = Duration.ZERO
    var loadTimeout: Duration = Duration.ZERO

    /**
     * Copied from liveUpdates at each loadAds. floorIds is read at the same index as the floor
     * price.
     */
    var floorPrices: List<Float> = emptyList()
    var floorIds: List<String>? = null
    /**
     * Null means loads go out without a floor.
     */
    var floorIndex: Int? = null

    /**
     * Null when floorIndex is null or out of range. For example, with floors [2.0, 1.0], index 1
     * gives 1.0 and index 2 gives null.
     */
    val currentFloor: Float?
        get() = floorIndex?.let { floorPrices.getOrNull(it) }

    /**
     * Ads the waterfall has loaded, keyed by ad unit id.
     */
    val adInfos = ConcurrentHashMap<String, AdInfo>()
    var lastSelection: AdShowOptions? = null

    /**
     * Stays false until the first waitForBid has returned. While it is false, the
     * pre_bidding_await setting blocks pre-bidding ads.
     */
    var preBidAwaiting = false
    var pendingFloor: Int? = null
    var retryStep = 1
    var fetchJob: Job? = null

    /**
     * A reward replacement is refused when pre_bidding_iir_disabled is set. Otherwise pre-bidding
     * is refused only before the first wait has finished, and only when pre_bidding_await is set.
     */
    fun isPreBiddingAllowed(isReward: Boolean): Boolean {
        if (isReward) {
            if (AdConfig.current.ads_settings.pre_bidding_iir_disabled.isOne()) return false
        }
        if (!preBidAwaiting) {
            if (AdConfig.current.ads_settings.pre_bidding_await.isOne()) return false
        }
        return true
    }

    /**
     * An entry is dropped only when a matching unit exists and is not ready. Entries with no
     * matching unit stay. Each store then clears its own ad.
     */
    fun clearOutdatedAdIfAny() {
        adInfos.entries.removeIf { entry ->
            val adUnitId = entry.key
            val loader = ads.firstOrNull { it.adUnitId == adUnitId }
            val outdated = loader != null && !loader.isReady
            if (outdated) {
                logger.warn("[AdInterstitialLoader][clearOutdatedAdIfAny] Removing ad=$adUnitId since loader is not ready")
            }
            outdated
        }
        postBiddingLoader.clearOutdatedAd()
        preBiddingLoader.clearOutdatedAd()
        liteLoader.clearOutdatedAd()
    }

    /**
     * Builds a new list, so callers can filter it without touching adInfos. A store's ad is added
     * only when it is non-null.
     */
    fun collectAds(): MutableList<AdInfo> {
        val result = adInfos.values.toMutableList()
        postBiddingLoader.currentAd?.let { result.add(it) }
        preBiddingLoader.adInfo?.let { result.add(it) }
        liteLoader.currentAd?.let { result.add(it) }
        return result
    }

    /**
     * When post_bidding_fetch is on and the load state is Default, the best loaded ad gets a
     * reload scheduled and loading goes on. When the setting is off, any loaded ad schedules its
     * reload and ends the call.
     */
    suspend fun loadAds() {
        if (isFirstLoad) {
            isFirstLoad = false
            waitForBid()
            preBidAwaiting = true
        }
        // A null post-bidding load state is treated as Default.
        val bannerLoadState = postBiddingLoader.loadState ?: LoadState.Default
        if (AdConfig.current.ads_settings.post_bidding_fetch.isOne() && bannerLoadState == LoadState.Default) {
            val best = findBestLoaded(bannerLoadState)
            if (best != null) { scheduleLoad(best) }
        }
        if (!AdConfig.current.ads_settings.post_bidding_fetch.isOne() && adInfos.isNotEmpty()) {
            val best = findBestLoaded(bannerLoadState)
            if (best != null) { scheduleLoad(best); return }
        }
        if (isLoading) {
            val msg = "[AdInterstitialLoader][load] skip loading, already in progress"
            logger.warn(msg)
            eventLogger.trackEvent("sk_warning", message = msg)
            return
        }
        val manager = liveUpdates
        val floors = synchronized(manager.lock) { manager.interstitialFloors }
        floorPrices = floors?.toMutableList() ?: emptyList()
        floorIds = liveUpdates.getInterstitialNetworks()
        currentIndex = 0
        // Floors are walked only when there are several units; floorIndex starts at the first
        // price.
        if (ads.size > 1 && floorPrices.isNotEmpty()) { floorIndex = 0 }
        fetchJob?.cancel()
        retryStep = 1
        pendingFloor = null
        // retryStep and pendingFloor are reset here, and onAdLoadFailed resets them the same way.
        loadNext()
    }

    /**
     * Returns early if load() gives null, if no result arrives within 7 seconds, if the response
     * is invalid, or if there is no coefficient. Otherwise it waits out the rest of the
     * coefficient in seconds, counted from the start. For example, a coefficient of 5 with 2.3s
     * spent leaves a delay of 2.7s.
     */
    suspend fun waitForBid() {
        preBiddingLoader.load() ?: return
        val started = currentDuration.value
        val response = withTimeoutOrNull(7.seconds) {
            preBiddingLoader.awaitResult()
        } ?: return
        if (!response.isValid) return
        val manager = liveUpdates
        val coefficient = synchronized(manager.lock) { manager.postBidCoefficient } ?: return
        val spent = timeDiffer.getDiff(started)
        val remaining = coefficient.toDouble().seconds - spent
        // inWholeSeconds truncates, so 0.8s left counts as 0 and no delay happens.
        if (remaining.inWholeSeconds <= 0L) return
        delay(remaining)
    }

    fun loadNext() {
        val ad = ads.getOrNull(currentIndex)
        // An index past the end of ads ends the waterfall without sending anything.
        if (ad == null) {
            isLoading = false
            return
        }
        // A unit that already holds a loaded ad is not loaded again. A reload is scheduled for its
        // stored ad instead.
        if (adInfos.containsKey(ad.adUnitId)) {
            isLoading = false
            val existing = adInfos[ad.adUnitId]
            existing?.let { scheduleLoad(it) }
            return
        }
        isLoading = true
        val floor = currentFloor
        logger.info("[AdInterstitialLoader][loadNext] currentFloor=$floor")
        // Stamped before loadAd so that later error events and new AdInfo entries measure from
        // this load.
        loadStartTime = currentDuration.value
        loadNextEvents.tryEmit(Unit)
        // The extra parameter is set only when a floor applies.
        floor?.let { ad.setExtraParameter("jC7Fp", it.asString) }
        ad.loadAd()
    }

    /**
     * With the Always state, every loaded ad competes. Otherwise only Default ads do, so Floor ads
     * are left out. Gives null when nothing qualifies.
     */
    fun findBestLoaded(bannerLoadState: LoadState): AdInfo? {
        return adInfos.values
            .filter { info ->
                val type = info.adUnitType
                bannerLoadState == LoadState.Always || type == BiddingMode.Default
            }
            .maxWithOrNull(AdInfo.Companion)
    }

    /**
     * Gives null when fewer than two candidates remain; pre-bidding ads are checked as a
     * non-reward case.
     */
    fun selectCandidates(): List<AdInfo>? {
        val candidates = arrayListOf<AdInfo>()
        for (info in collectAds()) {
            if (info.isPreBidding && !isPreBiddingAllowed(false)) continue
            candidates.add(info)
        }
        if (candidates.size <= 1) return null
        return pickBidPair(candidates, false)?.first
    }

    /**
     * A pair wins only if its summed revenue is at least the best ad outside it. For example, 0.3
     * + 0.2 = 0.5 beats an outside 0.4, but not an outside 0.6, in which case the single best ad
     * is shown.
     */
    fun selectAdToShow(isRewardReplace: Boolean, validateCache: Boolean): Pair<List<AdInfo>, AdShowOptions>? {
        logger.info("[AdInterstitialLoader][selectAdToShow] isRewardReplace=$isRewardReplace, validateCache=$validateCache")
        if (validateCache) clearOutdatedAdIfAny()
        val sortedAll = collectAds()
            .filterTo(ArrayList()) { !it.isPreBidding || isPreBiddingAllowed(isRewardReplace) }
        if (sortedAll.isEmpty()) return null
        // With a single candidate, no pair or comparison is tried.
        if (sortedAll.size == 1) return listOf(sortedAll.first()) to AdShowOptions.NothingElse
        val pair = pickBidPair(sortedAll, isRewardReplace)
        if (pair != null) {
            val (group, _) = pair
            val groupSum = group.sumOf { it.ad.revenue }
            val unitsInGroup = group.map { it.ad.adUnitId }.toSet()
            // The pair is shown only if together it earns at least the best ad left outside of it
            val remainsBestRevenue = sortedAll.filter { it.ad.adUnitId !in unitsInGroup }
                .maxWithOrNull(AdInfo.Companion)?.ad?.revenue ?: 0.0
            // A pair shown counts towards the lite limit.
            if (groupSum >= remainsBestRevenue) return pair.also { attemptCount++ }
        }
        val best = sortedAll.maxWithOrNull(AdInfo.Companion) ?: return null
        val bestRevenue = best.ad.revenue
        // Another unit with exactly the best revenue makes the mode Priority instead of
        // HighestRevenue.
        val hasTie = sortedAll.any { it.ad.adUnitId != best.ad.adUnitId && it.ad.revenue == bestRevenue }
        val mode = if (hasTie) AdShowOptions.Priority else AdShowOptions.HighestRevenue
        return listOf(best) to mode
    }

    /**
     * Whether the request may pair depends on the lite mode. Rewarded allows only main-to-lite
     * replacements, Interstitial allows only the others, Both allows all and Disabled allows none.
     */
    fun pickBidPair(candidates: ArrayList<AdInfo>, isMainToLiteReplace: Boolean): Pair<List<AdInfo>, AdShowOptions>? {
        val manager = liveUpdates
        val state = synchronized(manager.lock) { manager.interstitialLiteState } ?: return null
        val isAllowed = when (state.mode) {
            LiteMode.Rewarded -> isMainToLiteReplace
            LiteMode.Interstitial -> !isMainToLiteReplace
            LiteMode.Both -> true
            LiteMode.Disabled -> false
        }
        if (!isAllowed) return null
        // A limit of 0 means pairs are not limited
        if (state.limit != 0 && attemptCount >= state.limit) return null
        // main is the best ad from state.networks. fallback is the best from fallbackNetworks
        // whose unit differs from main's. Both must exist for a pair.
        val main = candidates
            .filter { state.networks.contains(NetworkKeys.keyOf(it.ad)) }
            .maxWithOrNull(AdInfo.Companion)
        val fallback = candidates
            .filter { it.ad.adUnitId != main?.ad?.adUnitId && state.fallbackNetworks.contains(NetworkKeys.keyOf(it.ad)) }
            .maxWithOrNull(AdInfo.Companion)
        if (main == null || fallback == null) return null
        return listOf(main, fallback) to AdShowOptions.Double
    }

    suspend fun init(amazonAdId: String?, adIds: List<String>?, adPostBiddingId: String?, adPreBiddingId: String?, adLiteId: String?) {
        logger.info("[AdInterstitialLoader][initIfNeeded] amazonAdId=$amazonAdId, adIds=$adIds, adPostBiddingId=$adPostBiddingId, adPreBiddingId=$adPreBiddingId, adLiteId=$adLiteId")
        // Nothing is set up when there are no unit ids and no pre-bidding id; in that case
        // initialized also stays false.
        if (adIds.isNullOrEmpty() && adPreBiddingId == null) return
        if (initialized) return
        initialized = true
        if (!adIds.isNullOrEmpty()) {
            val sdk = (adSettings as AppLovinMediation).sdkState.await()
            val activity = deps.activity.currentActivity.await()
            for (id in adIds) {
                ads.add(MaxInterstitialAd(id, sdk, activity).apply {
                    // disable_auto_retries is set only when there are several units, the case
                    // where onAdLoadFailed moves on to the next floor or unit.
                    if (adIds.size > 1) { setExtraParameter("disable_auto_retries", "true") }
                })
            }
        }
        runInContext(null) { loadNextEvents.collect { currentDuration.value } }
        runInContext(null) { ChannelFlowRelayLambda(this@InterstitialLoader).run() }
        // The Amazon error or response is attached as a local extra to every waterfall unit.
        if (amazonAdId != null) {
            when (val result = amazonAds.loadInterstitial(amazonAdId)) {
                is AmazonError -> { for (ad in ads) { ad.setLocalExtraParameter("amazon_ad_error", result.value) } }
                is AmazonResponse -> { for (ad in ads) { ad.setLocalExtraParameter("amazon_ad_response", result.value) } }
            }
        }
        postBiddingLoader.initIfNeeded(adPostBiddingId)
        // Each store's signal schedules a reload of that store's current ad and is ignored while
        // the store has none.
        runInContext(null) {
            postBiddingLoader.started.collect {
                scheduleLoad(postBiddingLoader.currentAd ?: return@collect)
            }
        }
        runInContext(null) {
            postBiddingLoader.bannerSeen.collect {
                // The ad is captured before refresh(), so the reload is scheduled for the ad that
                // was current when the signal came.
                val ad = postBiddingLoader.currentAd ?: return@collect
                postBiddingLoader.refresh()
                scheduleLoad(ad)
            }
        }
        preBiddingLoader.initIfNeeded(adPreBiddingId)
        runInContext(null) {
            preBiddingLoader.rewardSeen.collect {
                val ad = preBiddingLoader.adInfo ?: return@collect
                preBiddingLoader.load()
                scheduleLoad(ad)
            }
        }
        liteLoader.initIfNeeded(adLiteId)
        // The shows of the other stores reach the full-screen manager with the loader's own.
        runInContext(null) { merge(postBiddingLoader.events, preBiddingLoader.events, liteLoader.reloadEvents).filter { it !is LoadFailed }.collect(reloadEvents) }
        runInContext(null) {
            liteLoader.liteSeen.collect {
                val ad = liteLoader.currentAd ?: return@collect
                liteLoader.updateAd()
                scheduleLoad(ad)
            }
        }
    }

    /** Logs each interstitial event; a loaded ad of the waterfall is one a post-bidding or lite ad may join. */
    fun onInterstitialAdEvent(event: Any?) {
        logger.info("[AdInterstitialLoader][event] $event")
        // Only Default and Floor loads go on; post-bidding is started only when canLoadAd accepts
        // the ad.
        if (event !is AdLoadedEvent || event.adInfo.adUnitType !in setOf(BiddingMode.Default, BiddingMode.Floor)) return
        if (postBiddingLoader.canLoadAd(event.adInfo, false)) scope.launch { postBiddingLoader.load(event.adInfo, false) }
        liteLoader.updateAd()
    }

    /**
     * A no-fill is reported first. Then a failure on a unit already in adInfos is handled as a
     * reload failure, and any other failure moves the waterfall on.
     */
    fun onAdLoadFailed(channel: SendChannel<Any>, adUnitId: String?, error: MaxError) {
        val adError = AdError(error)
        if (adError.isNoFill && !AdConfig.current.runtime.disable_no_fill_events.isOne()) {
            // Reported as Floor whenever a floor price applied to the failed load.
            val kind = if (currentFloor == null) BiddingMode.Default else BiddingMode.Floor
            val floor = currentFloor
            val networks = floorIndex?.let { floorIds?.getOrNull(it) }?.let { listOf(it) }
            val json = JsonObject()
            if (adUnitId != null) json.addProperty("ad_unit_id", adUnitId)
            json.addProperty("ad_unit_type", kind.key)
            if (floor != null) json.addProperty("floor", floor)
            json.addNetworks(networks)
            eventLogger.trackEvent(
                "interstitial_no_fill",
                value = floorIndex ?: 0,
                message = error.code.toString(),
                extra = json.toString()
            )
        }
        retryStep = 1
        pendingFloor = null
        val existing = adUnitId?.let { adInfos[it] }
        if (existing != null) {
            isLoading = false
            handleReloadFailure(channel, adError, existing)
            return
        }
        // With 3 units and floors [5, 3, 1], unit 0 fails at floor index 0, then 1, then 2. Unit 1
        // then loads with no floor, then unit 2. When unit 2 fails, currentIndex + 1 equals the
        // size and LoadFailed is sent.
        if (currentIndex + 1 < ads.size) {
            val floorPrices = floorPrices
            val idx = floorIndex
            // The first ad unit walks through all floor prices before the next ad unit is tried
            if (currentIndex == 0 && ads.size > 1 && floorPrices.isNotEmpty()) {
                if ((idx ?: 0) < floorPrices.size - 1) {
                    // A null index moves to the first floor, 0.
                    floorIndex = idx?.plus(1) ?: 0
                } else { currentIndex++; floorIndex = null }
            } else { currentIndex++; floorIndex = null }
            loadNext()
            return
        }
        isLoading = false
        currentIndex = 0
        // The value is the whole seconds since the last loadNext started a load.
        eventLogger.trackEvent(
            "interstitial_error",
            value = timeDiffer.getDiff(loadStartTime).inWholeSeconds.toInt(),
            message = AdJson.describeError(error)
        )
        channel.trySend(LoadFailed(adError))
    }

    /**
     * Drops the failed entry and reports it. When no loaded ads remain, the whole waterfall
     * restarts.
     */
    fun handleReloadFailure(channel: SendChannel<Any>, error: AdError, oldAdInfo: AdInfo) {
        logger.warn("[AdInterstitialLoader][onAdReloadFailed] error=$error, oldAdInfo=$oldAdInfo")
        adInfos.remove(oldAdInfo.ad.adUnitId)
        channel.trySend(AdReloadFailed(error, oldAdInfo))
        if (adInfos.isEmpty()) { scope.launch { loadAds() } }
    }

    /**
     * The old entry is looked up by the expired ad's unit but stored under the new ad's unit. An
     * existing entry keeps its fields, while a missing one is built from the current floor state.
     */
    fun onAdReloaded(producer: ProducerScope<Any>, expiredAd: MaxAd, newAd: MaxAd) {
        logger.info("[AdInterstitialLoader][onAdReloaded] expiredAd=$expiredAd, newAd=$newAd")
        val newAdData = AdData(newAd)
        val existing = adInfos[expiredAd.adUnitId]
        val updated = if (existing != null) {
            existing.copy(ad = newAdData, loadEndTime = currentDuration.value)
        } else {
            createAdInfo(newAdData)
        }
        adInfos[newAd.adUnitId] = updated
        producer.trySend(AdReloaded(oldAdInfo = existing, newAdInfo = updated))
    }

    /**
     * Routes by bidding mode. Waterfall ads need a ready unit with the same id; otherwise the
     * entry is removed and nothing is shown.
     */
    suspend fun showAd(adInfoToShow: AdInfo, showOptions: AdShowOptions, reward: String, isCrossAdUnitFallback: Boolean) {
        lastSelection = showOptions
        when (adInfoToShow.adUnitType) {
            BiddingMode.Default, BiddingMode.Floor -> {
                adInfos[adInfoToShow.ad.adUnitId]?.isCrossAdUnitFallback = isCrossAdUnitFallback
                val loader = ads.firstOrNull { it.isReady && it.adUnitId == adInfoToShow.ad.adUnitId }
                if (loader == null) {
                    val message = "[AdInterstitialLoader][show] No ready loader found for placement=$reward"
                    logger.warn(message)
                    eventLogger.trackEvent(
                        "sk_error",
                        message = "Can’t find actual interstitial loader for adUnit=${adInfoToShow.ad.adUnitId}"
                    )
                    adInfos.remove(adInfoToShow.ad.adUnitId)
                    return
                }
                val activity = deps.activity.currentActivity.await()
                // The report key carries the reward with the floor and floor index recorded when
                // the ad loaded.
                loader.showAd(null, reportKeyBuilder.buildReportKey(reward, adInfoToShow.floor, adInfoToShow.floorIndex), activity)
            }
            BiddingMode.PostBidding -> postBiddingLoader.show(reward, showOptions, isCrossAdUnitFallback)
            BiddingMode.Lite -> liteLoader.show(reward, showOptions, isCrossAdUnitFallback)
            BiddingMode.PreBidding -> preBiddingLoader.show(reward, showOptions, isCrossAdUnitFallback)
        }
    }

    /**
     * A missing entry is logged and replaced by a new AdInfo, which is not stored in adInfos.
     */
    fun getAdInfoOrFallback(adData: AdData, reward: String): AdInfo {
        val existing = adInfos[adData.adUnitId]
        if (existing == null) {
            val message = "[AdInterstitialLoader][$reward] adInfo not found for id=${adData.adUnitId}, creating fallback"
            logger.warn(message)
            eventLogger.trackEvent("sk_warning", message = message)
            return createAdInfo(adData)
        }
        return existing
    }

    /**
     * Copies the floor state at call time. Calling it after onAdLoadFailed or loadAds has moved
     * floorIndex would record the wrong floor.
     */
    fun createAdInfo(adData: AdData): AdInfo {
        return AdInfo(
            ad = adData,
            adUnitType = currentFloor?.let { BiddingMode.Floor } ?: BiddingMode.Default,
            loadStartTime = loadStartTime,
            loadEndTime = loadTimeout,
            floor = currentFloor,
            floorIndex = floorIndex,
            floorExtra = floorIndex?.let { floorIds?.getOrNull(it) }?.let { listOf(it) }
        )
    }

    /**
     * Waits until the ad's loadTimeout, then reloads the unit with the same id. If no unit
     * matches, as with store ads, loadAds runs instead. For example, a loadTimeout of 3600s at
     * 3500s waits 100s, and a time already past reloads at once.
     */
    fun scheduleLoad(adInfo: AdInfo) {
        if (isDisabled) return
        reloadJob?.cancel()

        reloadJob = scope.launch {
            val remaining = adInfo.loadTimeout - currentDuration.value
            if (remaining.isPositive()) { delay(remaining) }
            val adId = adInfo.ad.adUnitId
            val loaderAd = ads.firstOrNull { it.adUnitId == adId }
            if (loaderAd != null) { loaderAd.loadAd() } else { loadAds() }
        }
    }
}
