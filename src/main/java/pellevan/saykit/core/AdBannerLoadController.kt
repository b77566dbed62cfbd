/*
 * Loads banner ads from two loaders: a base loader whose result fills the loaded slot, and a
 * bidding loader that either makes one unfloored request or walks down a floor list to fill the
 * pending slot. initIfNeeded has to run first, because it splits the ad ids, sets the gating
 * flags, initializes the loaders and publishes readyState, which loadBaseBanner waits on.
 * loadIfNeeded then launches a coroutine that repeats runLoadCycle with growing delays until a
 * loaded banner exists. clearLoadedBanner empties a slot by ad unit id. Every fetch, load and
 * failure is emitted on trackingEvents, and both banner slots are read and written under lock.
 */
package pellevan.saykit.core

import com.google.gson.reflect.TypeToken
import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * adType labels the base loader and biddingType the bidding loader in every event. AdDependencies
 * members are forwarded to dependencies.
 */
internal class AdBannerLoadController(
    private val adType: AdSourceType,
    private val biddingType: AdSourceType,
    private val baseSource: AdLoader,
    private val biddingSource: AdLoader,
    dependencies: CoreDependencies,
) : AdLoadControl, AdDependencies by dependencies {

    /**
     * Set on the first initIfNeeded call, before any validation, so even a call with an empty id
     * list uses up initialization.
     */
    private var initialized = false
    private var loading = false
    /**
     * Becomes true only after initIfNeeded finds a base unit id; loadIfNeeded does nothing until
     * then.
     */
    private var enabled = false
    /**
     * True only when a bidding id exists and the floor list is non-empty; without it runLoadCycle
     * never touches the bidding loader.
     */
    private var floorsReady = false

    /**
     * Banner from the base loader; while it is null, the retry loop in loadIfNeeded keeps running.
     */
    val loadedBanner: BannerAd?
        get() = synchronized(lock) { loadedBannerRef }

    /**
     * Banner from the bidding loader. Having only this one filled does not end the retry loop.
     */
    val pendingBanner: BannerAd?
        get() = synchronized(lock) { pendingBannerRef }
    private var loadedBannerRef: BannerAd? = null
    private var pendingBannerRef: BannerAd? = null

    /**
     * Guards loadedBannerRef and pendingBannerRef. It is first used when a getter is called, by
     * which point it is initialized.
     */
    private val lock = Any()

    /**
     * No replay and no buffer: with no collectors an emit returns at once and the event is lost,
     * and with collectors it suspends until they have taken it.
     */
    val trackingEvents = MutableSharedFlow<BannerTrackingEvent>()

    // Holds Unit when there is no Amazon ad id, otherwise the value published by the Amazon setup
    private val readyState = MutableStateFlow<Any?>(null)

    /**
     * Replaced on every launch in loadIfNeeded, and the previous job is cancelled first.
     */
    private var loadJob: Job? = null
    /**
     * Set by loadIfNeeded when it gets a non-null floor, and cleared by loadBaseBanner after a
     * retryable failure on a floored request.
     */
    private var baseFloor: Float? = null
    private var floorCoefficient: Float? = null

    /**
     * Chooses the native bidding list or the banner list by biddingType. initIfNeeded and
     * loadBiddingBanner both read it.
     */
    private val floors: List<Float>?
        get() = if (biddingType == AdSourceType.NativeBidding) {
            floorsProvider.nativeBiddingFloors
        } else {
            floorsProvider.bannerFloors
        }

    /**
     * Writes the pending slot under lock so it stays consistent with the pendingBanner getter.
     */
    private fun setPendingBanner(banner: BannerAd?) = synchronized(lock) {
        pendingBannerRef = banner
    }

    /**
     * A null baseFloor keeps the stored floor and coefficient, so loadIfNeeded(null, 2f) does not
     * change the coefficient.
     */
    fun loadIfNeeded(baseFloor: Float?, floorCoefficient: Float?) {
        logger.info("[AdBannerLoadController][loadIfNeeded][${adType.id}] baseFloor=$baseFloor, floorCoefficient=$floorCoefficient")
        if (!enabled) return
        
        if (loading) {
            logger.info("[AdBannerLoadController][loadIfNeeded][${adType.id}] Skip: load already in progress")
            return
        }
        // The call is skipped only when both slots are filled; with one slot empty a new cycle is
        // started.
        if (loadedBanner != null && pendingBanner != null) {
            logger.info("[AdBannerLoadController][loadIfNeeded][${adType.id}] Skip: ad already loaded")
            return
        }
        
        if (baseFloor != null) {
            this.baseFloor = baseFloor
            this.floorCoefficient = floorCoefficient
        }
        loadJob?.cancel()
        loadJob = scope.launch {
            var attempt = 0
            var ready: Boolean
            
            do {
                // Returns true only when the base slot holds a banner.
                ready = runLoadCycle()
                if (!ready) {
                    // The attempt count is capped at 4, so the waits go 2, 4, 8, 16, 16 … seconds
                    // until a base banner loads.
                    attempt = (attempt + 1).coerceAtMost(4)
                    val seconds = 2.0.pow(attempt).toInt()
                    delay(seconds.toDuration(DurationUnit.SECONDS))
                }
            } while (!ready)
        }
    }

    // returns ready state
    private suspend fun runLoadCycle(): Boolean {
        // Sets the loading flag that makes loadIfNeeded skip overlapping calls; both return paths
        // below reset it.
        loading = true
        
        // The base loader is asked again only while the loaded slot is empty, so an existing base
        // banner is kept.
        if (enabled && loadedBanner == null) {
            val startedAt = currentDuration.value
            val banner = loadBaseBanner()
            banner?.let {
                val duration = timeDiffer.getDiff(startedAt)
                trackingEvents.emit(
                    BannerLoadedEvent(
                        adUnit = it.adUnit,
                        duration = duration,
                        type = it.type,
                        floor = it.floor,
                        floorIndex = it.floorIndex,
                        floorCoefficient = it.floorCoefficient,
                        preloading = pendingBanner != null,
                    )
                )
            }
            // Stores the result even when it is null, which leaves the slot empty for the next
            // retry.
            synchronized(lock) { loadedBannerRef = banner }
        }

        // With no usable floors, or with a bidding banner already waiting, the cycle ends without
        // a bidding request.
        if (!floorsReady || pendingBanner != null) {
            loading = false
            return loadedBanner != null
        }

        val startedAt = currentDuration.value
        // If a base banner is already held this counts as preloading, so the floor list is walked;
        // otherwise a single unfloored request is made.
        val banner = loadBiddingBanner(loadedBanner != null)
        banner?.let {
            val duration = timeDiffer.getDiff(startedAt)
            trackingEvents.emit(
                BannerLoadedEvent(
                    adUnit = it.adUnit,
                    duration = duration,
                    type = it.type,
                    floor = it.floor,
                    floorIndex = it.floorIndex,
                    floorCoefficient = it.floorCoefficient,
                    preloading = loadedBanner != null,
                )
            )
        }
        setPendingBanner(banner)

        loading = false
        return loadedBanner != null
    }

    /**
     * Checks both slots independently, so one id that matches both clears both.
     */
    fun clearLoadedBanner(adId: String) {
        logger.info("[AdBannerLoadController][clearLoadedBanner] adId=$adId")
        if (loadedBanner?.adUnit?.adUnitId == adId) {
            logger.info("[AdBannerLoadController][clearLoadedBanner] Cleared $adType")
            synchronized(lock) { loadedBannerRef = null }
        }
        if (pendingBanner?.adUnit?.adUnitId == adId) {
            logger.info("[AdBannerLoadController][clearLoadedBanner] Cleared $biddingType")
            setPendingBanner(null)
        }
    }

    suspend fun initIfNeeded(
        adIds: List<String>?,
        amazonAdId: String?
    ) {
        if (initialized) return
        initialized = true
        
        logger.info("[AdBannerLoadController][initIfNeeded] adIds=$adIds, amazonAdId=$amazonAdId")
        
        if (adIds.isNullOrEmpty()) return
        
        // Only two ids are used; a longer list is reported as sk_error with the list serialized to
        // JSON.
        if (adIds.size > 2) {
            val type = object : TypeToken<List<String>>() {}.type
            analyticsTracker.trackEvent(
                "sk_error",
                message = gson.toJsonTree(adIds, type).toString(),
                details = adType.id
            )
        }
        
        if (adIds.size > 1 && floors.isNullOrEmpty()) {
            analyticsTracker.trackEvent(
                "sk_error",
                message = "floor list is empty",
                details = adType.id
            )
        }
        
        // With two or more ids the last is the base unit and the first is the bidding unit; for
        // example, ["a","b","c"] gives base "c", bidding "a", and "b" is ignored. A single id
        // becomes the base unit with no bidding.
        val baseUnitId = if (adIds.size > 1) adIds.last() else adIds.firstOrNull()
        val biddingAdId = if (adIds.size > 1) adIds.first() else null
        
        if (baseUnitId == null) {
            logger.warn("[AdBannerLoadController][initIfNeeded] baseUnitId = null")
            return
        }
        
        enabled = true
        baseSource.initIfNeeded(baseUnitId, adType)
        // Bidding is initialized only when floors exist; otherwise the bidding id goes unused.
        if (biddingAdId != null && !floors.isNullOrEmpty()) {
            floorsReady = true
            biddingSource.initIfNeeded(biddingAdId, biddingType)
        }
        
        // Without an Amazon id, Unit is published so loadBaseBanner stops waiting and loads with
        // no token.
        if (amazonAdId == null) {
            readyState.value = Unit
            return
        }
        
        runSafely {
            // A null token is replaced with Unit so that waiting still ends.
            readyState.value = requestAmazonToken(amazonAdId) ?: Unit
        }
    }

    private suspend fun loadBaseBanner(): BannerAd? {
        // Suspends until readyState is non-null. A Unit value fails the cast and gives a null
        // token.
        val token = readyState.filterNotNull().first() as? BannerToken
        // For example, baseFloor 0.5 with coefficient 2 gives 1000; with no coefficient it gives
        // 500, and with no baseFloor it gives null.
        val floor = baseFloor?.let { it * (floorCoefficient ?: 1.0f) * 1000 }
        val baseAdId = baseSource.adUnitId
        
        var startedAt = currentDuration.value
        trackFetchEvent(
            adUnitId = baseAdId,
            type = adType,
            floor = floor,
            floorCoefficient = floorCoefficient
        )
        var result = baseSource.loadBanner(
            floor = floor,
            token = token,
        )
        logger.info("[AdBannerLoadController][loadBaseBanner][$adType] load result=$result")
        
        when (result) {
            is LoadSuccess -> {
                val banner = result.banner
                banner.setFloor(floor, null, floorCoefficient)
                return banner
            }
            is LoadFailure -> {
                
                val duration = timeDiffer.getDiff(startedAt)
                trackLoadErrorEvent(
                    error = result.error,
                    duration = duration,
                    adUnitId = baseAdId,
                    type = adType,
                    floor = floor,
                    floorCoefficient = floorCoefficient
                )
                
                // A retry happens only for a retryable error on a floored request; an unfloored
                // failure returns null.
                if (!result.error.retryable || baseFloor == null) {
                    return null
                }
                // Clearing the floor state makes this retry and all later cycles unfloored until
                // loadIfNeeded supplies a new floor.
                this.baseFloor = null
                this.floorCoefficient = null
                startedAt = currentDuration.value
                trackFetchEvent(
                    adUnitId = baseAdId,
                    type = adType,
                )
                // The retry uses the same token but no floor, and on success setFloor is not
                // called.
                result = baseSource.loadBanner(null, token)
                logger.info("[AdBannerLoadController][loadBaseBanner][$adType] load result=$result")
                
                return when (result) {
                    is LoadSuccess -> {
                        result.banner
                    }
                    is LoadFailure -> {
                        val duration = timeDiffer.getDiff(startedAt)
                        trackLoadErrorEvent(
                            error = result.error,
                            duration = duration,
                            adUnitId = baseAdId,
                            type = adType,
                        )
                        return null
                    }
                }
            }
        }
    }

    internal suspend fun loadBiddingBanner(preloading: Boolean): BannerAd? {
        // Returns null when the current floor list is null.
        val floors = floors ?: return null
        
        val adId = biddingSource.adUnitId
        
        // Without a base banner, one unfloored request is made so that something can be shown
        // quickly.
        if (!preloading) {
            
            val startedAt = currentDuration.value
            trackFetchEvent(
                adUnitId = adId,
                type = biddingType,
            )
            val result = biddingSource.loadBanner(null, null)
            logger.info("[AdBannerLoadController][loadBiddingBanner][$biddingType] load result=$result")
            
            return when (result) {
                is LoadSuccess -> {
                    result.banner
                }
                is LoadFailure -> {
                    val duration = timeDiffer.getDiff(startedAt)
                    trackLoadErrorEvent(
                        error = result.error,
                        duration = duration,
                        adUnitId = adId,
                        type = biddingType,
                    )
                    return null
                }
            }
        }
        
        // Iterate through floors and try to load at each floor
        for ((index, floor) in floors.withIndex()) {
            val floorFloat = floor.toFloat()
            val startedAt = currentDuration.value
            
            trackFetchEvent(
                adUnitId = adId,
                type = biddingType,
                floor = floorFloat,
                floorIndex = index
            )
            
            val result = biddingSource.loadBanner(floor = floorFloat, token = null)
            logger.info("[AdBannerLoadController][loadBiddingBanner][$biddingType] load result=$result")
            
            when (result) {
                is LoadSuccess -> {
                    val banner = result.banner
                    // Records the floor and its index on the banner; these then appear in the
                    // BannerLoadedEvent in runLoadCycle.
                    banner.setFloor(floor = floorFloat, index = index, floorCoefficient = null)
                    return banner
                }
                is LoadFailure -> {
                    val duration = timeDiffer.getDiff(startedAt)
                    trackLoadErrorEvent(
                        error = result.error,
                        duration = duration,
                        adUnitId = adId,
                        type = biddingType,
                        floor = floorFloat,
                        floorIndex = index
                    )
                    // Continue to next floor
                }
            }
        }
        
        // Every floor failed, and each failure has already been reported.
        return null
    }

    /**
     * Logs the request, then emits a BannerFetchEvent; the optional fields stay null for unfloored
     * requests.
     */
    private suspend fun trackFetchEvent(
        adUnitId: String,
        type: AdSourceType,
        floor: Float? = null,
        floorIndex: Int? = null,
        floorCoefficient: Float? = null
    ) {
        logger.info("[AdBannerLoadController][trackFetchEvent] adUnitId=$adUnitId, type=$type, floor=$floor, floorIndex=$floorIndex, floorCoefficient=$floorCoefficient")
        trackingEvents.emit(
            BannerFetchEvent(
                adUnitId = adUnitId,
                type = type,
                floor = floor,
                floorIndex = floorIndex,
                floorCoefficient = floorCoefficient
            )
        )
    }
    
    /**
     * Logs the failure, then emits a BannerLoadErrorEvent with the time since the request started.
     */
    private suspend fun trackLoadErrorEvent(
        error: AdError,
        duration: Duration,
        adUnitId: String,
        type: AdSourceType,
        floor: Float? = null,
        floorIndex: Int? = null,
        floorCoefficient: Float? = null
    ) {
        logger.info("[AdBannerLoadController][trackLoadErrorEvent] error=$error, duration=$duration, adUnitId=$adUnitId, type=$type, floor=$floor, floorIndex=$floorIndex, floorCoefficient=$floorCoefficient")
        trackingEvents.emit(
            BannerLoadErrorEvent(
                error = error,
                duration = duration,
                adUnitId = adUnitId,
                type = type,
                floor = floor,
                floorIndex = floorIndex,
                floorCoefficient = floorCoefficient
            )
        )
    }
}
