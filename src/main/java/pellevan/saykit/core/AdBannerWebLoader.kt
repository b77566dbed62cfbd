/*
 * Loads AppLovin MAX banners for one ad unit. initIfNeeded records the unit, the banner type and
 * the ad format from ad settings, and it must finish before loadBanner runs. loadBanner builds a
 * fresh MaxAdView with auto-refresh stopped, sets price and Amazon bid data as parameters, and
 * launches a job in the loader's scope that runs runBannerLoad on the view with a shared event
 * flow. The first result from that flow decides the outcome: on Loaded the no-fill tracker is
 * marked filled and the view, the job and flows over the same events go into the banner; on
 * WebError the tracker is marked unfilled.
 */
package pellevan.saykit.core

import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import pellevan.shared.util.asString

/**
 * Banner loader: initIfNeeded only stores settings; loadBanner creates and loads a new view on
 * each call.
 */
internal class AdBannerWebLoader(
    val dependencies: SdkContext,
) : AdLoader, AdLoaderDependencies by dependencies {

    override lateinit var adUnitId: String
    private var initialized: Boolean = false
    private lateinit var bannerType: BannerType
    private lateinit var adFormat: MaxAdFormat

    /**
     * Once a call has finished, later calls return at once, so a different adUnitId or bannerType
     * passed then is ignored.
     */
    override suspend fun initIfNeeded(adUnitId: String, bannerType: BannerType) {
        if (initialized) return

        val settings = getAdSettings()
        // The format comes from settings, not from the bannerType argument.
        val adFormat: MaxAdFormat = settings.adFormat.value

        getLogger().log("[AdBannerWebLoader][initIfNeeded] adId=$adUnitId, type=$bannerType, format=$adFormat")

        this.adUnitId = adUnitId
        this.bannerType = bannerType
        this.adFormat = adFormat

        // Set last, so if anything above throws, the loader stays uninitialized and the next call
        // tries again.
        initialized = true
    }

    override suspend fun loadBanner(price: Float?, amazonAdResult: AmazonAdResult?): BannerLoadResult {
        // Throws IllegalStateException until initIfNeeded has completed once.
        check(initialized) {
            "[AdBannerWebLoader] Loader is not initialized. Call initIfNeeded() first"
        }

        val extras = mapOf<String, String?>(
            "jC7Fp" to price?.asString,
        )

        // Only the two Amazon subtypes add data; any other result, null included, gives no local
        // extras.
        val localExtras = when (amazonAdResult) {
            is AmazonAdError -> mapOf("amazon_ad_error" to amazonAdResult.error)
            is AmazonAdResponse -> mapOf("amazon_ad_response" to amazonAdResult.response)
            else -> null
        }

        getLogger().log("[AdBannerWebLoader][load] type=$bannerType, extras=$extras, localExtras=$localExtras")

        val settings = getAdSettings()
        val sdk: AppLovinSdk = settings.sdkState.awaitValue()

        val view = MaxAdView(adUnitId, adFormat, sdk, getContext())
        view.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
        // With auto-refresh stopped, the view requests an ad only through the loadAd call below.
        view.stopAutoRefresh()

        extras.forEach { (k, v) -> view.setExtraParameter(k, v) }
        localExtras?.forEach { (k, v) -> view.setLocalExtraParameter(k, v) }

        // With no replay, an event emitted while nothing collects is lost, and each loadBanner
        // call gets its own flow.
        val events = MutableSharedFlow<WebEvent>()

        val job = getScope().launch {
            events.runBannerLoad(view)
        }
        val flowWrapper = SharedFlowWrapper(events)
        val stateFlowWrapper = ChannelFlowWrapper(events)
        val clicked = events.filterIsInstance<WebEvent.Clicked>()


        // loadAd runs when LoadResultFlow starts collecting, not when this chain is built.
        val shared = events
            .onStart {
                view.loadAd()
            }

        return when (val event = LoadResultFlow(shared).first()) {
            is WebEvent.Loaded -> {
                // The cast throws ClassCastException if the status tracker is of another type.
                val tracker = getStatusTracker() as AdBannerNoFillTracker
                tracker.dependencies.getLogger().log("[AdBannerNoFillTracker][webLoaded]")
                tracker.hasFill.value = true
                val eventFlow = flow { emitAll(flowWrapper) } as Flow<AdBannerEvent>
                val stateFlow = flow { emitAll(stateFlowWrapper) } as Flow<AdBannerState>
                // built like the other two, but not passed on
                flow { emitAll(clicked) }
                // Unlike the error branch, nothing is cancelled or destroyed here; the view and
                // the job go on with the banner.
                BannerLoaded(
                    AdBannerImpl(
                        request = event.view,
                        eventFlow = eventFlow,
                        stateFlow = stateFlow,
                        type = this.bannerType,
                        view = view,
                        logger = this,
                        job = job
                    )
                )
            }

            is WebEvent.WebError ->{
                val tracker = getStatusTracker() as AdBannerNoFillTracker
                tracker.dependencies.getLogger().log("[AdBannerNoFillTracker][webError]")
                tracker.hasFill.value = false
                // The failed view is dropped with its listener job, as a new load makes a new one.
                job.cancel()
                view.destroy()
                BannerLoadError(event.error)
            }
        }
    }
}
