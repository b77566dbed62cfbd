/*
 * Base class for lite interstitial loaders: it decides when loading and showing may happen and
 * holds the AdInfo of the single loaded ad, while subclasses supply the network-specific init,
 * load and show steps. Call initIfNeeded with a non-null id first; until then load returns null
 * and canLoadAd returns false. adInfo is the shared state: while it is set, load returns it and
 * canLoadAd refuses, and it is cleared once the ad proves not ready.
 */
package pellevan.saykit.a

import kotlin.time.Duration
import pellevan.saykit.core.AdData
import pellevan.saykit.core.AdInfo
import pellevan.saykit.core.AdLoaderDependencies
import pellevan.saykit.core.AdLoaderKind
import pellevan.saykit.core.AdShowOptions
import pellevan.saykit.core.InterstitialLiteType
import pellevan.saykit.core.LiteInterstitialLoader
import pellevan.saykit.core.build
import pellevan.saykit.core.creativeNetwork
import pellevan.saykit.core.fromWaterfall

/**
 * Subclasses must also implement LiteInterstitialLoader, because several methods cast this to it
 * and would throw ClassCastException otherwise.
 */
abstract class LiteLoaderBase(val dependencies: AdLoaderDependencies) : AdLoaderDependencies by dependencies {

    var adOptions: AdShowOptions? = null
    private var initialized = false
    var adInfo: AdInfo? = null
    private var loadStartTime: Duration = Duration.ZERO
    var loadTime: Duration = Duration.ZERO

    suspend fun load(): AdInfo? {
        // Until initIfNeeded has received an id, no load is attempted and null is returned.
        if (!initialized) return null
        val loader = this as LiteInterstitialLoader

        logger.d("[${loader.tag}][load]")

        if (adInfo != null) {
            logger.d("[${loader.tag}][load] skip loading, ad is already loaded")
            return adInfo
        }

        // Stored so that AdInfo objects created after this point carry this load start time.
        loadStartTime = currentDuration.value

        return loadAdInternal()
    }

    protected abstract suspend fun loadAdInternal(): AdInfo?

    suspend fun initIfNeeded(adId: String?) {
        logger.d("[${(this as LiteInterstitialLoader).tag}][initIfNeeded] adId=$adId")
        // A null id returns without setting the flag, so a later call with a real id still
        // initializes.
        adId ?: return

        if (initialized) return
        // The flag is set before initLoader runs, so a repeat call never inits again, and a
        // throwing initLoader is not retried.
        initialized = true

        initLoader(adId)
    }

    protected abstract suspend fun initLoader(adId: String)

    suspend fun show(placement: String, selectionReason: AdShowOptions, fromWaterfall: Boolean) {
        val loader = this as LiteInterstitialLoader
        logger.d("[${loader.tag}][show] placement=$placement, selectionReason=$selectionReason, isCrossAdUnitFallback=$fromWaterfall")
        val info = adInfo
        // The waterfall flag is written before the readiness check, so it changes even when the
        // show then fails.
        info?.fromWaterfall = fromWaterfall

        val interstitialAd = loader.interstitialAd
        if (interstitialAd == null || !interstitialAd.isReady || info == null) {
            logger.e("[${loader.tag}][show] Ad is not ready, placement=$placement")
            eventLogger.trackEvent(
                eventName = "sk_error",
                message = "Can’t find actual lite ${loader.adType.asText()} loader for adUnit=${adInfo?.ad?.adUnitId}",
            )
            // Dropping the stale info lets canLoadAd and load start a fresh load later.
            adInfo = null
            return
        }

        // adOptions is only updated once the ad is known to be ready.
        adOptions = selectionReason

        showInternal(reportKeyBuilder.build(placement, null, null))
    }

    abstract suspend fun showInternal(reportKey: String?)

    protected fun canLoadAd(posts: List<AdInfo>): Boolean {
        if (!initialized) return false
        val liteState = nativeUpdatesSource.liteInterstitialState
        if (liteState == null) {
            return false
        }

        if (liteState.type == InterstitialLiteType.Disabled) {
            logger.d("[${(this as LiteInterstitialLoader).tag}][canLoadAd] Lite ad is disabled; skipping load attempt")
            return false
        }

        val networks = liteState.networks
        val adUnits = liteState.adUnits

        if (networks.isEmpty() || adUnits.isEmpty()) {
            logger.d("[${(this as LiteInterstitialLoader).tag}][canLoadAd] Ad networks are empty; skipping load attempt")
            return false
        }

        if (adInfo != null) {
            logger.d("[${(this as LiteInterstitialLoader).tag}][canLoadAd] Ad is already loaded; skipping load attempt")
            return false
        }

        // Example: with networks {A, B} and posts from A and C, count is 1 and loading is allowed;
        // posts from A and B give 2, which is refused with a log; no match gives 0, which is
        // refused silently.
        val count = posts.count { it.ad.creativeNetwork in networks }

        if (count > 1) {
            logger.d("[${(this as LiteInterstitialLoader).tag}][canLoadAd] Expected 1 lite ad loaded, found $count; skipping load attempt")
        }

        return count == 1
    }

    fun clearOutdatedAdIfAny() {
        val loader = this as LiteInterstitialLoader
        val interstitialAd = loader.interstitialAd
        // A ready ad keeps its info, while a missing or unready ad loses it.
        if (interstitialAd != null && interstitialAd.isReady) return

        if (adInfo != null) {
            logger.e("[${loader.tag}][clearOutdatedAdIfAny] Removing ad=${adInfo?.ad?.adUnitId} since loader is not ready")
            adInfo = null
        }
    }

    fun getAdInfoOrFallback(ad: AdData, method: String): AdInfo {
        val info = adInfo
        // The fallback is returned but not stored in adInfo, so each call made without info builds
        // and reports a new one.
        if (info == null) {
            val message = "[${(this as LiteInterstitialLoader).tag}][$method] adInfo not found for id=${ad.adUnitId}, creating fallback"
            logger.e(message)
            eventLogger.trackEvent(
                eventName = "sk_warning",
                message = message,
            )
            // The fallback carries the current loadStartTime and loadTime.
            return createAdInfo(ad)
        }
        return info
    }

    fun createAdInfo(ad: AdData): AdInfo {
        // loadTime is used as it stands when this runs; this class sets only loadStartTime, in
        // load.
        return AdInfo(ad, AdLoaderKind.Lite, loadStartTime, loadTime)
    }
}
