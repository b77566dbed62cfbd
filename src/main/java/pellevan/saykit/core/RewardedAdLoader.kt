/*
 * Runs a waterfall of AppLovin MAX rewarded ad units and keeps their loaded ads in a cache keyed
 * by ad unit id. When an ad is chosen to show, these cached ads compete with the ads held by the
 * post-bidding and pre-bidding loaders. initIfNeeded must run first: it builds one MaxRewardedAd
 * per id, attaches the listeners and starts the collectors that feed the events of every unit and
 * of both bidding loaders into adEvents. load resets the waterfall and calls loadNext.
 * onAdLoadFailed then steps the floor, moves to the next unit, or reports the final error.
 * onAdReloaded puts ads that MAX reloaded after expiry back in the cache, and startLoad schedules
 * a reload once an entry's loadEndTime arrives.
 */
package pellevan.saykit.core

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxRewardedAd
import com.google.gson.JsonObject

import java.util.concurrent.ConcurrentHashMap

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import pellevan.shared.util.asString

/**
 * Takes logger, clock, scope, config and analytics from owner, and delegates LoaderDependencies to
 * it.
 */
class RewardedAdLoader(
    private val owner: SdkContext
) : LoaderContext,
    LoaderDependencies by owner {

    /**
     * Set once the units are built, so that a second initIfNeeded call adds no loaders or
     * collectors.
     */
    private var loaderInitialized = false
    /**
     * Index into loaders of the unit now loading; load sets it to 0, and so does a failure of the
     * last unit.
     */
    var adIndex = 0
    /**
     * True while a MAX load started by loadNext is in flight; load skips its work while it is set.
     */
    var loading = false
    /**
     * startLoad returns at once while this is set.
     */
    private var paused = false
    private var loadJob: Job? = null
    /**
     * Read from owner.events in load; the element at floorIndex is reported as the additional
     * network.
     */
    private var adIds: List<String>? = null
    /**
     * Index into floorValues; null means no floor is sent. Only the first unit steps through
     * floors.
     */
    private var floorIndex: Int? = null
    var selectionStrategy: AdShowOptions? = null
    /**
     * Set after the first load's wait; until then pre-bidding ads can be held back in
     * selectAdToShow.
     */
    var preBidDone = false
    var pendingError: Int? = null
    var refreshJob: Job? = null
    private var firstLoad = true
    var loadStartedAt: Duration = Duration.ZERO
    var lastLoadedAt: Duration = Duration.ZERO
    /**
     * Copied from owner.events.rewardedFloors at each load.
     */
    private var floorValues = listOf<Float>()

    /**
     * Holds at most one AdInfo per ad unit id.
     */
    val cache: ConcurrentHashMap<String, AdInfo> = ConcurrentHashMap()
    private var state = AppLovinLoaderState.Idle
    val loaders = ArrayList<MaxRewardedAd>()

    val adEvents = MutableSharedFlow<AdEvent>()
    /**
     * One buffered slot that drops the oldest entry, so tryEmit in loadNext always succeeds
     * without suspending and only the newest request waits.
     */
    val loadRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * Drops entries whose unit exists but is no longer ready, then lets both bidding loaders drop
     * their outdated ads.
     */
    fun clearCache() {
        cache.entries.removeIf { isStaleEntry(this, it) }
        owner.rewardedPostBiddingLoader.clearOutdatedAd()
        owner.rewardedPreBiddingLoader.clearOutdatedAd()
    }

    /**
     * The order is cache, then post-bidding, then pre-bidding; the cache values are copied, so
     * later cache changes leave the list unchanged.
     */
    fun getAllAdInfos(): List<AdInfo> {
        val result = mutableListOf<AdInfo>()
        result.addAll(cache.values.toList())
        owner.rewardedPostBiddingLoader.loadedAdInfo?.let(result::add)
        owner.rewardedPreBiddingLoader.loadedAdInfo?.let(result::add)
        return result
    }

    /**
     * Null when no floor index is set or the index runs past floorValues.
     */
    fun getCurrentFloor(): Float? {
        return floorIndex?.let { floorValues.getOrNull(it) }
    }

    fun loadNext() {
        val maxRewardedAd = loaders.getOrNull(adIndex)
        // adIndex past the last unit ends the waterfall without a load.
        if (maxRewardedAd == null) {
            loading = false
            return
        }
        // A unit that already has a cached ad is not loaded again here; instead startLoad
        // schedules its reload.
        if (cache.containsKey(maxRewardedAd.adUnitId)) {
            loading = false
            val cachedAdInfo = cache[maxRewardedAd.adUnitId]
            if (cachedAdInfo != null) {
                startLoad(cachedAdInfo)
            }
            return
        }
        loading = true
        val currentFloor = getCurrentFloor()
        owner.logger.log("[AdRewardedLoader][loadNext] currentFloor=$currentFloor")
        // The start time from which the rewarded_error duration is measured.
        loadStartedAt = owner.currentDuration.value
        loadRequests.tryEmit(Unit)
        if (currentFloor != null) {
            // The floor goes out as a string extra parameter before loadAd, so this unit's request
            // carries it.
            maxRewardedAd.setExtraParameter("jC7Fp", currentFloor.asString)
        }
        maxRewardedAd.loadAd()
    }

    private fun onAdReloadFailed(channel: SendChannel<AdEvent>, e: AdError, oldAdInfo: AdInfo) {
        owner.logger.error("[AdRewardedLoader][onAdReloadFailed] error=$e, oldAdInfo=$oldAdInfo")
        // The entry is removed before the event is sent, so listeners see a cache without the
        // failed ad.
        cache.remove(oldAdInfo.ad.adUnitId)
        channel.trySend(RewardedReloadFailed(e, oldAdInfo))
        // An empty cache also triggers removal of outdated post-bidding and pre-bidding ads, run on the
        // owner scope.
        if (cache.isEmpty()) {
            owner.scope.launch { clearCache() }
        }
    }

    fun onAdReloaded(scope: ProducerScope<AdEvent>, oldAd: MaxAd, newAd: MaxAd) {
        owner.logger.log("[AdRewardedLoader][onAdReloaded] expiredAd=$oldAd, newAd=$newAd")
        val newAdData = AdData(newAd)
        val oldAdInfo = cache[oldAd.adUnitId]
        val now = owner.currentDuration.value
        // An existing entry keeps its fields, and only its ad and loadEndTime change; without one,
        // a fresh AdInfo takes the current floor state.
        val newAdInfo = oldAdInfo?.copy(ad = newAdData, loadEndTime = now) ?: createAdInfo(newAdData)
        cache[newAd.adUnitId] = newAdInfo
        scope.trySend(ReloadedAdInfo(oldAdInfo, newAdInfo))
    }

    fun selectAdToShow(validateCache: Boolean): Pair<AdInfo, AdShowOptions>? {
        owner.logger.log("[AdRewardedLoader][selectAdToShow] validateCache=$validateCache")
        if (validateCache) {
            clearCache()
        }
        // A pre-bidding ad is left out only while preBidDone is false and pre_bidding_await is one
        // in the config.
        val actualCache = getAllAdInfos().filter { adInfo ->
            when {
                !adInfo.isPreBidding -> true
                preBidDone -> true
                BoolCodes.isOne(owner.config.current.ads_settings.pre_bidding_await) -> false
                else -> true
            }
        }
        // Returns null when no ad is left.
        val chosen = actualCache.maxWithOrNull(AdInfo.comparator) ?: return null
        if (actualCache.size == 1) {
            return chosen to AdShowOptions.NothingElse
        }
        val bestRevenue = chosen.ad.revenue
        // Example: if the chosen ad pays 0.02 and another unit also pays 0.02, the result is
        // Priority; if every other ad differs in revenue, it is HighestRevenue.
        return if (actualCache.any { it.ad.adUnitId != chosen.ad.adUnitId && it.ad.revenue == bestRevenue }) {
            chosen to AdShowOptions.Priority
        } else {
            chosen to AdShowOptions.HighestRevenue
        }
    }

    fun onAdLoadFailed(channel: SendChannel<AdEvent>, adId: String?, e: MaxError) {
        val error = AdError(e)
        // A no-fill event is tracked unless the config disables it; its value is the floor index,
        // or 0 when there is none.
        if (error.success && !BoolCodes.isOne(owner.config.current.runtime.disable_no_fill_events)) {
            val adUnitType = if (getCurrentFloor() != null) AdUnitType.Floor else AdUnitType.Default
            val errorCode = e.code.toString()
            val floor = getCurrentFloor()
            val additionalNetworks = floorIndex?.let { adIds?.getOrNull(it) }?.let { listOf(it) }
            val json = JsonObject()
            if (adId != null) {
                json.addProperty("ad_unit_id", adId)
            }
            json.addProperty("ad_unit_type", adUnitType.key)
            if (floor != null) {
                json.addProperty("floor", floor)
            }
            json.putAdditionalNetworks(additionalNetworks)
            owner.analyticsTracker.track(
                "rewarded_no_fill",
                value = floorIndex ?: 0,
                message = errorCode,
                extra = json.toString()
            )
        }
        state = AppLovinLoaderState.Idle
        pendingError = null
        // A failure for a unit that already has a cached ad counts as a failed reload of that ad,
        // not as a waterfall step.
        val oldAdInfo = adId?.let { cache[it] }
        if (oldAdInfo != null) {
            loading = false
            onAdReloadFailed(channel, error, oldAdInfo)
            return
        }
        val hasAdsLeft = adIndex + 1 < loaders.size
        if (hasAdsLeft) {
            // Example: with two units and floors [3, 2, 1], load sets floorIndex to 0. Failures
            // move it to 1 and then 2. The next failure clears it and moves adIndex to 1, and a
            // failure there ends the waterfall.
            if (adIndex == 0 && loaders.size > 1 && floorValues.isNotEmpty()) {
                if ((floorIndex ?: 0) < floorValues.size - 1) {
                    floorIndex = floorIndex?.plus(1) ?: 0
                } else {
                    floorIndex = null
                    adIndex++
                }
            } else {
                floorIndex = null
                adIndex++
            }
            loadNext()
            return
        }
        // The end of the waterfall: adIndex goes back to 0 for the next load, and the duration
        // runs from the last start in loadNext.
        loading = false
        adIndex = 0
        val loadDuration = owner.timeDiffer.getDiff(loadStartedAt)
        owner.analyticsTracker.track(
            "rewarded_error",
            value = loadDuration.inWholeSeconds.toInt(),
            message = AdJson.describeError(e)
        )
        channel.trySend(AdLoadErrorEvent(error))
    }

    suspend fun initIfNeeded(amazonAdId: String?, adIds: List<String>?, adPostBiddingId: String?, adPreBiddingId: String?) {
        owner.logger.log("[AdRewardedLoader][initIfNeeded] amazonAdId=$amazonAdId, adIds=$adIds, adPostBiddingId=$adPostBiddingId, adPreBiddingId=$adPreBiddingId")
        // Returns before setting the flag, so a later call with ids can still initialise.
        if (adIds.isNullOrEmpty() && adPreBiddingId == null) return
        if (loaderInitialized) return
        loaderInitialized = true
        if (!adIds.isNullOrEmpty()) {
            val sdk = awaitValue(owner.adSettings.sdkState)
            val activity = awaitValue(owner.activity.currentActivity)
            adIds.forEach { adId ->
                val loader = MaxRewardedAd.getInstance(adId, sdk, activity)
                // With several units, each is told not to retry on its own, so a failure reaches
                // onAdLoadFailed, which steps to the next unit.
                if (adIds.size > 1) {
                    loader.setExtraParameter("disable_auto_retries", "true")
                }
                loaders.add(loader)
            }
        }
        runSafely { observeRewardedAds() }
        // The Amazon result, either an error or a response, is set as a local extra parameter on
        // every unit.
        if (amazonAdId != null) {
            when (val resp = owner.amazon.getBidding(amazonAdId)) {
                is AmazonAdError -> {
                    loaders.forEach { it.setLocalExtraParameter("amazon_ad_error", resp.error) }
                }
                is AmazonAdResponse -> {
                    loaders.forEach { it.setLocalExtraParameter("amazon_ad_response", resp.response) }
                }
            }
        }
        // Each bidding loader is set up before its events are collected.
        owner.rewardedPostBiddingLoader.initIfNeeded(adPostBiddingId)
        runSafely { observePostBiddingAds() }
        runSafely { observeLoadRequests() }
        owner.rewardedPreBiddingLoader.initIfNeeded(adPreBiddingId)
        runSafely { observePreBiddingAds() }
    }

    suspend fun load() {
        // Only the first load waits for the pre-bidding result. Later loads start at once.
        if (firstLoad) {
            firstLoad = false
            waitForRefresh()
            preBidDone = true
        }
        // The post-bidding loader's state, or Default when it has none, decides which cached ads
        // findBestAdByPolicy considers.
        val preBidState = owner.rewardedPostBiddingLoader.loadState ?: LoadState.Default
        // With post_bidding_fetch on, a cached ad is scheduled and the waterfall still runs. With
        // it off, finding a cached ad ends load.
        if (BoolCodes.isOne(owner.config.current.ads_settings.post_bidding_fetch) && preBidState == LoadState.Default) {
            findBestAdByPolicy(preBidState)?.let { bestAdInfo ->
                startLoad(bestAdInfo)
            }
        }
        if (!BoolCodes.isOne(owner.config.current.ads_settings.post_bidding_fetch) && cache.isNotEmpty()) {
            findBestAdByPolicy(preBidState)?.let { bestAdInfo ->
                startLoad(bestAdInfo)
                return
            }
        }
        if (loading) {
            owner.logger.error("[AdRewardedLoader][load] skip loading, already in progress")
            owner.analyticsTracker.track(
                "sk_warning",
                message = "[AdRewardedLoader][load] skip loading, already in progress"
            )
            return
        }
        // Floors and networks are read again at each load.
        val floorValues = owner.events.rewardedFloors ?: emptyList()
        this.floorValues = floorValues.toMutableList()
        adIds = owner.events.interstitialNetworks
        adIndex = 0

        // Floor stepping starts at index 0 only when there are several units and at least one
        // floor.
        if (loaders.size > 1 && floorValues.isNotEmpty()) {
            floorIndex = 0
        }
        // Cancels the refresh and clears the error state before the waterfall restarts at unit 0.
        refreshJob?.cancel()
        state = AppLovinLoaderState.Idle
        pendingError = null
        loadNext()
    }

    private suspend fun waitForRefresh() {
        // Returns at once when the pre-bidding loader has no ad info.
        owner.rewardedPreBiddingLoader.awaitAdInfo() ?: return
        val startedAt = owner.currentDuration.value
        val loadResult = withTimeoutOrNull(7.seconds) {
            awaitLoadResult()
        }
        // No bid result, or a failed one, within 7 seconds ends the wait.
        if (loadResult == null || loadResult.success.not()) {
            return
        }
        val bannerFloorCoefficient = owner.events.bannerFloorCoefficient ?: return
        // Example: a coefficient of 5 allows up to 5 s. If the pre-bidding result took 2 s, the wait is
        // 3 s. A remaining wait under one whole second is skipped.
        val maxRefreshDelay = bannerFloorCoefficient.toDouble().toDuration(DurationUnit.SECONDS)
        val loadDuration = owner.timeDiffer.getDiff(startedAt)
        val refreshDelay = maxRefreshDelay - loadDuration
        if (refreshDelay.inWholeSeconds <= 0) {
            return
        }
        delay(refreshDelay)
    }

    private fun findBestAdByPolicy(preBidState: LoadState): AdInfo? {
        // In the Always state all cached ads compete; otherwise only ads loaded without a floor
        // do.
        return cache.values.filter { value ->
            preBidState == LoadState.Always || value.adUnitType == AdUnitType.Default
        }.maxWithOrNull(AdInfo.comparator)
    }

    suspend fun showAd(
        adInfo: AdInfo,
        selectionStrategy: AdShowOptions,
        placementName: String?,
        isPreBidAd: Boolean
    ) {
        // Stored for the callbacks that follow the show.
        this@RewardedAdLoader.selectionStrategy = selectionStrategy
        when (adInfo.adUnitType) {
            AdUnitType.Default, AdUnitType.Floor -> {
                // Marks the cached entry as shown for pre-bidding before the ready unit is looked
                // up.
                cache[adInfo.ad.adUnitId]?.preBidding = isPreBidAd
                val appLovinRewardedAd = loaders.firstOrNull { it.isReady && it.adUnitId == adInfo.ad.adUnitId }
                // With no ready unit for the id, the entry is dropped and an error tracked, and
                // nothing is shown.
                if (appLovinRewardedAd == null) {
                    owner.logger.error("[AdRewardedLoader][show] No ready loader found for placement=$placementName")
                    owner.analyticsTracker.track(
                        "sk_error",
                        message = "Can\u2019t find actual rewarded loader for adUnit=${adInfo.ad.adUnitId}"
                    )
                    cache.remove(adInfo.ad.adUnitId)
                    return
                }
                val activity = awaitValue(owner.activity.currentActivity)
                // The MAX placement argument is null; the report key, built from placement, floor
                // and floor index, goes in the second argument.
                appLovinRewardedAd.showAd(
                    null,
                    owner.adApi.buildReportKey(
                        placementTag = placementName,
                        floor = adInfo.floor,
                        floorIndex = adInfo.floorIndex
                    ),
                    activity
                )
            }
            AdUnitType.PostBidding -> {
                owner.rewardedPostBiddingLoader.show(
                    placementName,
                    selectionStrategy,
                    isPreBidAd
                )
            }
            AdUnitType.PreBidding -> {
                owner.rewardedPreBiddingLoader.show(
                    placementName,
                    selectionStrategy,
                    isPreBidAd
                )
            }
            // Lite ads are not served by this loader, so asking for one throws.
            AdUnitType.Lite -> {
                throw UnsupportedOperationException("Rewarded lite ad is not supported")
            }
        }
    }

    /**
     * The type is Floor when a floor applies. The times come from loadStartedAt and lastLoadedAt,
     * and the additional network is adIds at floorIndex.
     */
    fun createAdInfo(adData: AdData): AdInfo {
        val floor = getCurrentFloor()
        val adUnitType = if (floor != null) AdUnitType.Floor else AdUnitType.Default
        val loadedAt = loadStartedAt
        val expiredAt = lastLoadedAt
        val floorValue = getCurrentFloor()
        val floorIndex = floorIndex
        val additionalNetworkIds = floorIndex?.let { adIds?.getOrNull(it) }?.let { listOf(it) }
        return AdInfo(adData, adUnitType, loadedAt, expiredAt, floorValue, floorIndex, additionalNetworkIds)
    }

    fun getOrCreateAdInfo(adData: AdData, callbackName: String): AdInfo {
        val cached = cache[adData.adUnitId]
        if (cached == null) {
            val message = "[AdRewardedLoader][$callbackName] adInfo not found for id=${adData.adUnitId}, creating fallback"
            owner.logger.error(message)
            owner.analyticsTracker.track("sk_warning", message = message)
            // The fallback is built from the current waterfall state and is not put in the cache.
            return createAdInfo(adData)
        }
        return cached
    }

    fun startLoad(adInfo: AdInfo) {
        if (paused) return
        // Cancelling the previous job keeps only one reload pending at a time.
        loadJob?.cancel()
        loadJob = owner.scope.launch {
            loadFor(adInfo)
        }
    }

    val context: SdkContext get() = owner
    val dependencies: SdkContext get() = owner

    // The backoff of a retried load, and whether a loaded ad waits to be shown.
    var retryBackoff = 1
    var canShow = false

    fun handleDisplayFailed() {
        // Cleared when an ad fails to display.
        canShow = false
    }

    fun createAdInfoRecord(adInfo: AdInfo) = owner.logger.log("[AdRewardedLoader][onAdLoaded] adInfo=$adInfo")

    /** Sends the events of the rewarded units, with their revenue and reloads, to [adEvents]. */
    private suspend fun observeRewardedAds() {
        channelFlow<AdEvent> {
            // Every unit sends into the same channel; awaitClose removes the listeners when
            // collection ends, and collect keeps this call suspended until then.
            loaders.forEach { ad ->
                ad.setListener(RewardedAdEventForwarder(this@RewardedAdLoader, this))
                ad.setRevenueListener { trySend(RevenuePaid(AdData(it))) }
                ad.setExpirationListener { expiredAd, newAd -> onAdReloaded(this, expiredAd, newAd) }
            }
            awaitClose { loaders.forEach { it.setListener(null) } }
        }.collect(adEvents)
    }

    private suspend fun observePostBiddingAds() {
        (owner.rewardedPostBiddingLoader as RewardedPostBiddingLoader).events.collect(adEvents)
    }

    private suspend fun observePreBiddingAds() {
        (owner.rewardedPreBiddingLoader as RewardedPreBiddingLoader).events.collect(adEvents)
    }

    private suspend fun observeLoadRequests() {
        // Requests are only logged here.
        loadRequests.collect { owner.logger.log("[AdRewardedLoader][loadRequest] floor=${getCurrentFloor()}") }
    }

    /** Whether the pre-bidding ad is there to bid with. */
    private fun awaitLoadResult(): BidResult = BidResult(owner.rewardedPreBiddingLoader.isReady())

    /** Loads the ad's unit again once its reload time has come; an ad of another store loads all units. */
    private suspend fun loadFor(adInfo: AdInfo) {
        // Example: with loadEndTime at 30 s and the clock at 25 s, the reload waits 5 s; a time
        // already past means no wait.
        val remaining = adInfo.loadEndTime - owner.currentDuration.value
        if (remaining.isPositive()) delay(remaining)
        // When no unit has the ad's id, a full load runs instead.
        loaders.firstOrNull { it.adUnitId == adInfo.ad.adUnitId }?.loadAd() ?: load()
    }

    private companion object {

        // An entry is stale when its loader exists but is no longer ready.
        fun isStaleEntry(
            adLoader: RewardedAdLoader,
            entry: MutableMap.MutableEntry<String, AdInfo>
        ): Boolean {
            val key = entry.key
            val rewardedAd = adLoader.loaders.firstOrNull { it.adUnitId == key }
            // Entries with no matching unit, such as ads of another unit id, are kept.
            val shouldRemove = rewardedAd != null && rewardedAd.isReady.not()
            if (shouldRemove) {
                adLoader.owner.logger.error("[AdRewardedLoader][clearOutdatedAdIfAny] Removing ad=$key since loader is not ready")
            }
            return shouldRemove
        }
    }
}
