/*
 * Drives the one banner on screen. showBanner sets stateFlow and, on first use, launches the view
 * collector and start. start waits for the mediation state, builds an AdBannerLoadController and
 * loads. Every BannerLoadedEvent goes through onLoaded, which takes the first banner but later
 * ones only when the refresh timer has set refreshDue. The taken banner's Displayed events feed
 * the public flows and restart the refresh timer.
 */
package pellevan.saykit.core

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import pellevan.saykit.SayKitAdDisplayedData
import pellevan.saykit.SayKitAdRevenuePaidData
import pellevan.saykit.SayKitAdShownData

/**
 * The banner: loads it over the config's banner units and floors (with the Amazon bid where the
 * config names a slot), puts it at the bottom of the activity in front while the game wants it
 * shown, and loads a fresh one on the refresh timer.
 */
class BannerController(val services: SdkContext) {
    val sdkContext: SdkContext get() = services
    val component: SdkContext get() = services

    /** Whether the game wants the banner shown. */
    val stateFlow = MutableStateFlow(false)

    /** The banner that is shown, or would be while the game wants one. */
    val currentBanner = MutableStateFlow<AdBanner?>(null)

    var lastShowEventTime: Duration = -Duration.INFINITE

    /**
     * These flows have no replay, so a collector receives only events emitted after it subscribes.
     */
    val displayedFlow = MutableSharedFlow<SayKitAdDisplayedData>()
    val revenuePaidFlow = MutableSharedFlow<SayKitAdRevenuePaidData>()
    val shownFlow = MutableSharedFlow<SayKitAdShownData>()

    private var loadController: AdBannerLoadController? = null
    /**
     * Set by the refresh timer and cleared when onLoaded takes the next banner; while it is false,
     * a new banner never replaces one already shown.
     */
    private var refreshDue = false
    private var viewJob: Job? = null
    private var eventsJob: Job? = null
    private var refreshJob: Job? = null

    /** What the banner's load controller reports of its loads. */
    val events = MutableSharedFlow<Any>()

    /** Shows the banner; the first call starts its loading. */
    fun showBanner() {
        stateFlow.value = true
        // Only the first call, or the first after shutdown, starts the view collector.
        if (viewJob == null) viewJob = services.scope.launch { StateCombineCollector(this@BannerController)(this) }
        if (loadController == null) services.scope.launch { start() }
    }

    fun hideBanner() {
        stateFlow.value = false
    }

    /** Takes the banner off and stops its work, as when the game turns ads off. */
    suspend fun shutdown() {
        stateFlow.value = false
        ShutdownCoroutine(viewJob ?: Job(), refreshJob ?: Job(), this, MainTask { currentBanner.value?.view?.let { detach(it) } }).run()
        // Only viewJob is cleared. The next showBanner therefore restarts the view collector but
        // keeps the existing loadController, refresh job and currentBanner, and does not call
        // start again.
        viewJob = null
    }

    private suspend fun start() {
        val mediation = services.adSettings
        mediation.sdkState.awaitNotNull()
        val leader = mediation.adFormat.value == com.applovin.mediation.MaxAdFormat.LEADER
        val controller = AdBannerLoadController(
            adType = AdSourceType.Banner,
            biddingType = AdSourceType.BannerBidding,
            baseSource = AdBannerWebLoader(services),
            biddingSource = AdBannerWebLoader(services),
            dependencies = services,
        )
        loadController = controller
        // UNDISPATCHED runs the collector here, up to its first suspension, so it is already
        // collecting before initIfNeeded and loadIfNeeded can produce any events.
        services.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            controller.trackingEvents.collect { event ->
                events.emit(event)
                if (event is BannerLoadedEvent) onLoaded(controller)
            }
        }
        controller.initIfNeeded(
            mediation.bannerAdUnitIds,
            if (leader) mediation.amazonBannerLeaderSlotId else mediation.amazonBannerSlotId,
        )
        controller.loadIfNeeded(null, null)
    }

    // A fresh banner replaces the shown one only when the refresh timer asked for it.
    private fun onLoaded(controller: AdBannerLoadController) {
        // A pending banner wins over the loaded one; with neither, the event is ignored.
        val banner = controller.pendingBanner ?: controller.loadedBanner ?: return
        val shown = currentBanner.value
        // For example, the first load finds nothing shown and is taken. A later load with
        // refreshDue false is ignored, and so is a refresh that yields the banner already shown.
        if (shown != null && (!refreshDue || shown === banner)) return
        refreshDue = false
        currentBanner.value = banner
        // Only the current banner's events are collected; the previous collector is cancelled
        // first.
        eventsJob?.cancel()
        eventsJob = services.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            banner.eventFlow.collect { event ->
                when (event) {
                    is WebEvent.Displayed -> with(event.ad) {
                        displayedFlow.emitSafely(SayKitAdDisplayedData(adUnitId, revenue, networkName, creativeId))
                        shownFlow.emitSafely(SayKitAdShownData(services.currentDateTime.value, networkName, networkPlacement))
                        // Each display restarts the refresh countdown.
                        scheduleRefresh(banner)
                    }
                    is WebEvent.RevenuePaid -> with(event.ad) {
                        revenuePaidFlow.emitSafely(SayKitAdRevenuePaidData(adUnitId, revenue, revenuePrecision))
                    }
                    else -> Unit
                }
            }
        }
        // The old banner is removed from its parent and destroyed on the main thread, after
        // currentBanner already names the new one.
        shown?.let { old -> services.scope.launch(services.dispatchers.main) { detach(old.view); old.destroy() } }
    }

    // After banner_refresh_timeout seconds on screen, the banner's unit loads again, floored
    // at the shown banner's revenue.
    private fun scheduleRefresh(banner: AdBanner) {
        // Read at each display, so a changed config applies from the next display on.
        val timeout = RemoteConfigStore.config.ads_settings.banner_refresh_timeout
        if (timeout <= 0) return
        refreshJob?.cancel()
        refreshJob = services.scope.launch {
            delay(timeout.seconds)
            val controller = loadController ?: return@launch
            refreshDue = true
            controller.clearLoadedBanner(banner.adUnit.adUnitId)
            // For example, a shown banner with revenue 0.002 and banner_floor_coef 1.2 reloads
            // with loadIfNeeded(0.002f, 1.2f).
            controller.loadIfNeeded(banner.adUnit.revenue.toFloat(), RemoteConfigStore.config.ads_settings.banner_floor_coef)
        }
    }

    /** Puts [view] at the bottom of [activity]; main thread only. */
    fun attachView(view: View, activity: Activity) {
        // An activity without a content view leaves the banner off screen.
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        if (view.parent === content) return
        // A view can have only one parent, and addView throws for a view that still has one, so
        // the view first leaves any other parent.
        detach(view)
        content.addView(
            view,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            ),
        )
    }

    fun detach(view: View?) {
        (view?.parent as? ViewGroup)?.removeView(view)
    }
}

typealias AdViewController = BannerController

/** Sends the view of the banner to show, each time it changes. */
class ViewStateLambda(private val owner: BannerController) : suspend (ProducerScope<View?>) -> Unit {
    override suspend fun invoke(producer: ProducerScope<View?>) {
        // currentBanner is a StateFlow, so banners that change in quick succession may be
        // conflated and only the latest view sent; null is sent when there is no banner.
        owner.currentBanner.collect { producer.send(it?.view) }
    }
}

/** Takes the banner view off the screen; main thread only. */
internal class HideViewLambda(private val owner: BannerController, private val view: View?) {
    operator fun invoke() = owner.detach(view)
}

/** Work that runs on the main thread once the banner has stopped. */
fun interface MainTask {
    fun run()
}

/** The ads part of the SDK: whether the mediation has started, and the parts it runs. */
class AdManagerImpl(val services: SdkContext) : AdManager {
    val isInitialized = MutableStateFlow(false)

    /** Waits until MAX is started, as the ads can be fetched only then. */
    suspend fun fetch() {
        // Returns at once if the mediation has already started; otherwise it suspends until
        // isInitialized becomes true.
        isInitialized.first { it }
    }
}
