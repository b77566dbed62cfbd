/*
 * Base for a post-bidding ad loader, which tries to load an ad at a floor taken from an ad already
 * loaded elsewhere. Subclasses supply initLoader, loadWithFloor, showLoadedAd and the format. This
 * class keeps the shared state: remote settings, retry counting, timing and the held ad. The
 * expected order is initIfNeeded, then updateConfig, then canLoadAd before each load. After that,
 * show displays the ad, and clearOutdatedAd drops one the loader no longer reports ready.
 */
package pellevan.saykit.core

import kotlin.time.Duration

/**
 * Logger, events, adApi, currentDuration and timeDiffer used below come from host through the
 * AdHost delegation.
 */
abstract class PostBiddingLoader(
    val host: AdHost,
) : AdProvider, AdHost by host {

    /**
     * Prefix for every log line of this loader.
     */
    abstract val tag: String

    /**
     * Allowed attempts per fresh load, retries included; 0 blocks loading unless forceTry is set.
     * It is null until updateConfig.
     */
    var loadTimes: Int? = null
    var loadState: LoadState? = null
    /**
     * Scales the source ad's revenue into the floor; null counts as 1.
     */
    var priceMultiplier: Float? = null
    var forceTry = false

    /**
     * The ad whose revenue set the last floor; reportError attaches it to error events.
     */
    var sourceAd: AdInfo? = null

    /**
     * The last floor passed to loadWithFloor; fallback ads carry it.
     */
    var floor: Float? = null
    /**
     * Attempts since the last fresh load, the first attempt included.
     */
    var retryCount = 0
    var initialized = false
    /**
     * The reason given to the latest accepted show.
     */
    var selectionReason: AdShowOptions? = null
    /**
     * The loaded ad awaiting show. This class only reads and clears it; while it is non-null, load
     * returns it and canLoadAd refuses.
     */
    var currentAd: AdInfo? = null
    /**
     * Time at the start of the latest load, used for error durations and fallback ads; it is ZERO
     * before any load.
     */
    var loadStartTime: Duration = Duration.ZERO
    var lastShowTime: Duration = Duration.ZERO

    suspend fun initIfNeeded(adUnitId: String?) {
        logger.debug("[$tag][initIfNeeded] maxAdId=$adUnitId")

        // A null adUnitId leaves the loader uninitialized, so load and canLoadAd keep refusing.
        // Otherwise only the first call reaches initLoader.
        if (adUnitId == null || initialized) return

        // The flag is set before initLoader runs, so a second call made meanwhile does not start
        // it again.
        initialized = true
        // If initLoader throws, initialized stays true and later calls do not run it again.
        initLoader(adUnitId)
    }

    abstract suspend fun initLoader(adUnitId: String)

    abstract suspend fun loadWithFloor(floor: Float): AdInfo?

    suspend fun load(sourceAd: AdInfo, isRetry: Boolean): AdInfo? {
        // Returns null without loading until initIfNeeded has received a non-null id.
        if (!initialized) return null

        logger.debug("[$tag][load] sourceAd=$sourceAd")

        // A fresh load restarts the attempt count, while a retry keeps adding to it.
        if (!isRetry) retryCount = 0

        // An ad already loaded is returned as is, and sourceAd, counters and timing are left
        // untouched.
        if (currentAd != null) {
            // A fresh call that returns here has still reset retryCount to 0.
            logger.debug("[$tag][load] skip loading, ad is already loaded")
            return currentAd
        }

        this.sourceAd = sourceAd
        // forceTry lets through only one attempt past loadTimes = 0 until updateConfig sets it
        // again.
        forceTry = false
        retryCount++
        loadStartTime = currentDuration.value

        // Source revenue scaled by the configured multiplier (1 when unset), times 1000
        val floor = sourceAd.ad.revenue.toFloat() * (priceMultiplier ?: 1f) * 1000f
        // For example, revenue 0.002 with multiplier 1.5 gives 0.002 × 1.5 × 1000 = 3.0.
        this.floor = floor

        // Whatever loadWithFloor returns goes straight to the caller; this class does not put it
        // in currentAd.
        return loadWithFloor(floor)
    }

    /**
     * Shows the held ad when the loader reports it ready; otherwise it logs, reports sk_error and
     * drops the held ad.
     */
    suspend fun show(placementId: String?, selectionReason: AdShowOptions, isCrossAdUnitFallback: Boolean) {
        currentAd?.let {
            // The flag is set on the held ad even when the show below is refused.
            it.isCrossAdUnitFallback = isCrossAdUnitFallback
        }
        if (isReady() && currentAd != null) {
            // Stored before showLoadedAd so the implementation can read it.
            this.selectionReason = selectionReason

            // The key carries the placement and the held ad's floor, but no floor index.
            showLoadedAd(adApi.buildReportKey(placementId, currentAd?.floor, null))
        } else {
            logger.warn("[$tag][show] Ad is not ready, placement=$placementId")
            analyticsTracker.track(
                name = "sk_error",
                details = "Can’t find actual post bid ${adFormat.asText()} loader for adUnit=${currentAd?.ad?.adUnitId}",
            )
            // The stale ad is dropped so canLoadAd, which requires currentAd to be null, allows a
            // new load.
            currentAd = null
        }
    }

    abstract suspend fun showLoadedAd(reportKey: String)

    abstract val adFormat: AdType

    /**
     * Unlike show's failure branch, this sends no analytics event, and a ready ad is left alone.
     */
    fun clearOutdatedAd() {
        if (!isReady() && currentAd != null) {
            logger.warn("[$tag][clearOutdatedAdIfAny] Removing ad=${currentAd?.ad?.adUnitId} since loader is not ready")
            currentAd = null
        }
    }

    /**
     * Returns the held ad, or a fallback built from adData, with a warning logged and tracked. The
     * fallback is not stored, so each call without a held ad builds a new one.
     */
    fun getAdInfo(adData: AdData, callbackName: String?): AdInfo {
        return if (currentAd == null) {
            val message = "[$tag][$callbackName] adInfo not found for id=${adData.adUnitId}, creating fallback"
            logger.warn(message)
            analyticsTracker.track(name = "sk_warning", details = message)
            createFallbackAd(adData)
        } else {
            currentAd!!
        }
    }

    /**
     * Reuses the last load's start time (ZERO if none), takes now as the end time, and copies the
     * last floor and multiplier, either of which may be null.
     */
    fun createFallbackAd(adData: AdData) =
        AdInfo(
            ad = adData,
            adUnitType = AdUnitType.PostBidding,
            loadStartTime = loadStartTime,
            loadEndTime = currentDuration.value,
            floor = floor,
            postBiddingCoefficient = priceMultiplier,
        )

    /**
     * The duration is cut to whole seconds, so a 2.7 s load reports 2; adInfo is null if no load
     * ever ran.
     */
    fun reportError(error: AdError) {
        val loadDuration = timeDiffer.getDiff(loadStartTime)
        analyticsTracker.track(
            name = "sk_external_ad_error",
            duration = loadDuration.inWholeSeconds.toInt(),
            // 0 for interstitials, 1 for any other format
            adType = if (adFormat == AdType.Interstitial) 0 else 1,
            count = 0,
            details = AdJson.describeError(error.error),
            adInfo = sourceAd?.toEventInfo(),
        )
    }

    /**
     * Each call re-arms forceTry from the config, so one more attempt may pass loadTimes 0.
     */
    fun updateConfig(config: PostBiddingConfig) {
        logger.debug("[$tag][updateConfig] config=$config")
        loadTimes = config.loadTimes
        loadState = config.loadState
        priceMultiplier = config.priceMultiplier
        forceTry = config.forceTry.isOne
    }

    /**
     * The checks run in order: initialized, no held ad, the first-attempt rule, the retry limit,
     * then loadState.
     */
    fun canLoadAd(adData: AdInfo, isRetry: Boolean): Boolean {
        if (!initialized) {
            return false
        }

        if (currentAd != null) {
            logger.debug("[$tag][canLoadAd] Ad is already loaded; skipping load attempt")
            return false
        }

        // With forceTry set, the first attempt is allowed even when loadTimes is 0.
        if (!forceTry && loadTimes == 0) {
            logger.debug("[$tag][canLoadAd] Initial load attempt not allowed (forceTry=false, loadTimes=0)")
            return false
        }

        // retryCount includes the first attempt, because load increments it. With loadTimes 3, the
        // first load plus two retries run, then retries stop.
        if (isRetry && retryCount >= loadTimes!!) {
            logger.debug("[$tag][canLoadAd] Retry limit reached (retryCount=$retryCount, loadTimes=$loadTimes); skipping further retries")
            return false
        }

        // Until updateConfig supplies a loadState it is null, and every load is refused. Waterfall
        // accepts only Default unit types.
        return when (loadState) {
            LoadState.Auction -> {
                true
            }
            LoadState.Waterfall -> {
                // Waterfall refuses any other unit type, such as the PostBidding type of fallback
                // ads.
                adData.adUnitType == AdUnitType.Default
            }
            else -> {
                false
            }
        }
    }

}
