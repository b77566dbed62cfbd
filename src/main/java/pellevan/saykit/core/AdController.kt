/*
 * Base class for one ad format's loader: subclasses supply loader setup, loading and showing, and
 * this class gates them and keeps the current AdInfo. Calls go initIfNeeded, then load, then show.
 * load records the start time used later for analytics. show only reaches showAd when isReady()
 * and adInfo are both set; otherwise it logs a warning and sends an sk_error event.
 */
package pellevan.saykit.core

import kotlin.time.Duration

abstract class AdController(val host: AdHost) : AdLoadable, AdHost by host {
    abstract val adType: AdType
    abstract val logTag: String

    abstract suspend fun initAdLoader(adUnitId: String)

    abstract suspend fun loadAd(): Any?

    abstract suspend fun showAd(placement: String?)

    /**
     * Flipped to true before initAdLoader runs, so repeat calls with an id skip initialization
     * even if that call throws.
     */
    private var initialized = false
    var adInfo: AdInfo? = null
    var pendingShowOrigin: AdShowOrigin? = null

    /**
     * Set from outside this class; createAdInfo copies it into each new AdInfo.
     */
    var loadEndTime = Duration.ZERO
        @JvmName("setLoadEndTime") set
    /**
     * Stamped by load(); reportExternalAdError and createAdInfo read it.
     */
    private var startTime = Duration.ZERO

    override suspend fun initIfNeeded(adUnitId: String?) {
        logger.debug("[$logTag][initIfNeeded] maxAdId=$adUnitId")
        // A null id leaves the loader uninitialized, so a later call with a real id can still
        // initialize it.
        adUnitId ?: return
        if (initialized) return
        initialized = true
        initAdLoader(adUnitId)
    }

    // Returns null while the loader has not been initialized yet
    override suspend fun load(): Any? {
        if (!initialized) return null
        logger.debug("[$logTag][load]")
        startTime = currentDuration.value
        return loadAd()
    }

    /**
     * Returns the stored adInfo, or builds a fallback after warning. The fallback is not assigned
     * to adInfo, so each call without one builds a new one.
     */
    fun getOrCreateAdInfo(loadedAd: AdData, callbackName: String): AdInfo {
        return adInfo ?: run {
            val message = "[$logTag][$callbackName] adInfo not found for id=${loadedAd.adUnitId}, creating fallback"
            logger.warning(message)
            analyticsTracker.sendEvent(
                name = "sk_warning",
                text = message
            )
            createAdInfo(loadedAd)
        }
    }

    fun reportExternalAdError(adException: SkAdException) {
        // Whole seconds since load() began, truncated, e.g. 2.7 s gives 2.
        val loadTime = timeDiffer.getDiff(startTime).inWholeSeconds.toInt()
        // Interstitial maps to 0 and every other ad type to 1.
        analyticsTracker.sendEvent(
            name = "sk_external_ad_error",
            loadTime = loadTime,
            adType = if (adType == AdType.Interstitial) 0 else 1,
            preBid = 1,
            text = adException.error.text()
        )
    }

    open suspend fun show(placement: String?, showOrigin: AdShowOrigin, crossAdUnitFallback: Boolean) {
        // Written on the current adInfo even when the ad turns out not ready.
        adInfo?.isCrossAdUnitFallback = crossAdUnitFallback
        if (isReady() && adInfo != null) {
            // Stored before showAd, so it is already set while showing runs.
            pendingShowOrigin = showOrigin
            showAd(placementResolver.resolve(placement, null, null))
        } else {
            logger.warning("[$logTag][show] Ad is not ready, placement=$placement")
            analyticsTracker.sendEvent(
                name = "sk_error",
                text = "Can’t find actual pre bid ${adType.asText()} loader for adUnit=${adInfo?.ad?.adUnitId}",
            )
        }
    }

    /**
     * Always tags the ad as PreBidding and copies the current start and end times.
     */
    fun createAdInfo(loadedAd: AdData): AdInfo {
        return AdInfo(
            ad = loadedAd,
            adUnitType = AdUnitType.PreBidding,
            loadStartTime = startTime,
            loadEndTime = loadEndTime
        )
    }

    /**
     * Drops adInfo once the loader reports not ready, so show no longer sees a stale ad.
     */
    fun clearOutdatedAdIfAny() {
        if (!isReady() && adInfo != null) {
            logger.warning("[$logTag][clearOutdatedAdIfAny] Removing ad=${adInfo?.ad?.adUnitId} since loader is not ready")
            adInfo = null
        }
    }
}
