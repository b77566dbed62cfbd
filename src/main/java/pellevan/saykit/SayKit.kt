/*
 * Holds the one DiComponent that init creates and gives the game static calls that reach its
 * parts: ads, premium, localization, live requests, deep links, offerwall, support page and
 * billing. Until init has run, members that read started, billing or checkNotNull(component) throw
 * IllegalStateException("SayKit is not initialized"). Many calls only launch work on appScope or
 * the billing scope and return at once, so their effect comes later. The suspend billing members
 * pass on the manager's BillingResponse, converting or tracking on the way.
 */
package pellevan.saykit

import android.content.Context
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import pellevan.saykit.a.sendLiveRequest
import pellevan.saykit.core.AdManager
import pellevan.saykit.core.BannerRefreshLambda
import pellevan.saykit.core.BillingComponent
import pellevan.saykit.core.BillingResponse
import pellevan.saykit.core.ConfirmType
import pellevan.saykit.core.DiComponent
import pellevan.saykit.core.ExperimentDeviceIdSetter
import pellevan.saykit.core.ExperimentDeviceIdStore
import pellevan.saykit.core.ExternalPurchaseValidationLambda
import pellevan.saykit.core.IapAcceptedTracker
import pellevan.saykit.core.InAppOfferLogger
import pellevan.saykit.core.Product
import pellevan.saykit.core.PurchaseItem
import pellevan.saykit.core.PurchaseOptions
import pellevan.saykit.core.RemoteConfigStore
import pellevan.saykit.core.RewardedAvailable
import pellevan.saykit.core.toSayKitBillingProduct

/**
 * The game's entry to the SDK. [init] makes the container, which creates every part, and starts
 * it; the other members reach the parts through it.
 */
object SayKit {
    @Volatile
    internal var component: DiComponent? = null

    /** The config the game gave at init. */
    var localConfig: SayKitConfig = SayKitConfig()
        /**
         * Only the SDK's own code may replace it; the game reads it.
         */
        internal set

    /**
     * Kept so the start can tell the game of each SayKitInitState step.
     */
    internal var initStateCallback: SayKitInitStateChangedCallback? = null

    /** Starts the SDK once; a later call is ignored. */
    @JvmStatic
    @JvmOverloads
    fun init(
        context: Context,
        appKey: String,
        config: SayKitConfig = SayKitConfig(),
        sessionId: String? = null,
        callback: SayKitInitStateChangedCallback? = null,
    ) {
        // The lock makes two concurrent inits create one container.
        synchronized(this) {
            // A later call returns here, so its context, appKey, config and callback are all
            // ignored and the first ones stay.
            if (component != null) return
            localConfig = config
            initStateCallback = callback
            // Set before the start, whose parts reach the SDK through it.
            component = DiComponent(context, appKey).also { component = it; it.start(sessionId) }
        }
    }

    /** Called each time a new remote config is in use; [gameSettings] then holds its game part. */
    @JvmStatic
    fun setRemoteConfigUpdatedCallback(callback: Runnable?) {
        // The Runnable is wrapped in a Kotlin lambda; null clears the callback.
        RemoteConfigStore.remoteConfigCallback = callback?.let { { it.run() } }
    }

    /** The game_settings part of the remote config in use, as JSON. */
    @JvmStatic
    val gameSettings: String get() = RemoteConfigStore.config.gameSettingsJson

    /** The text for [key], with {1}..{5} filled from the parameters given. */
    @JvmStatic
    @JvmOverloads
    fun getLocalization(
        key: String,
        p1: String? = null,
        p2: String? = null,
        p3: String? = null,
        p4: String? = null,
        p5: String? = null,
    ): SayKitLocalization = checkNotNull(component) { "SayKit is not initialized" }
        .localizationManager.getLocalization(key, p1, p2, p3, p4, p5)

    /**
     * Every member using this throws before init.
     */
    private val started: DiComponent get() = checkNotNull(component) { "SayKit is not initialized" }

    /** The ads part of the SDK. */
    @JvmStatic
    fun getAdManager(): AdManager = started.adManagerImpl

    /** Shows the banner, once the mediation has started; "show_banner" is tracked at most once per interval. */
    @JvmStatic
    fun showBanner() {
        val component = started
        component.appScope.launch {
            // Suspends until isInitialized turns true; if it never does, the banner is never
            // shown.
            component.adManagerImpl.isInitialized.first { it }
            @Suppress("UNCHECKED_CAST")
            (BannerRefreshLambda(null) as suspend CoroutineScope.() -> Unit)(this)
        }
    }

    @JvmStatic
    fun hideBanner() = started.bannerController.hideBanner()

    /**
     * Premium: interstitials and the banner stop, rewarded ads go on. With [save] false it lasts
     * for this run only.
     */
    @JvmStatic
    @JvmOverloads
    fun enablePremium(save: Boolean = true) {
        val component = started
        // The flag changes at once, but the banner is shut down later on appScope, so it can stay
        // visible briefly.
        component.premium.enable(save)
        component.appScope.launch { component.bannerController.shutdown() }
    }

    /** Ends premium: interstitials load and show again, and the banner shows when asked for. */
    @JvmStatic
    @JvmOverloads
    fun disablePremium(save: Boolean = true) {
        val component = started
        component.premium.disable(save)
        // Loading starts again straight away so an interstitial can be ready for the next show.
        component.fullscreenAds.loadInterstitial(true, false)
    }

    /**
     * Reads the current premium flag; throws before init.
     */
    @JvmStatic
    val isPremium: Boolean get() = started.premium.enabled

    /**
     * Shows an interstitial at [placement] if the placement's rules allow one now; [callback] is
     * called when it closes. False when none is shown.
     */
    @JvmStatic
    @JvmOverloads
    fun showInterstitial(placement: String?, callback: SayKitInterstitialClosedCallback? = null): Boolean =
        started.fullscreenAds.showInterstitial(placement, Duration.ZERO, false, callback)

    /**
     * Shows a rewarded ad at [placement], or interstitials in its place where the config says so;
     * [callback] hears whether the reward was earned. False when nothing is shown.
     */
    @JvmStatic
    @JvmOverloads
    fun showRewarded(placement: String?, callback: SayKitRewardedClosedCallback? = null): Boolean =
        started.fullscreenAds.showRewarded(placement, false, callback)

    /** Whether a rewarded ad can be shown at [placement] now. */
    @JvmStatic
    fun isRewardedAvailable(placement: String?): Boolean =
        started.fullscreenAds.getRewardedAvailability(placement) == RewardedAvailable

    /**
     * Sends the request [requestName] with [data] (a JSON object) to the live server; [callback]
     * gets the server's answer to it, or an empty text when it fails or live requests are off.
     */
    @JvmStatic
    fun sendLiveRequest(requestName: String?, data: String?, callback: SayKitRequestLiveServerCallback?) {
        val component = started
        // The request runs on appScope, and callback is invoked from there, not on the caller's
        // thread.
        component.appScope.launch { component.liveRequestsManager.sendLiveRequest(requestName, data, callback) }
    }

    /**
     * Its single member suspends and throws before init.
     */
    object Debug {
        /** Opens MAX's mediation debugger once MAX has started. */
        @JvmStatic
        suspend fun showMediationDebugger() = checkNotNull(component) { "SayKit is not initialized" }.mediation.showMediationDebugger()
    }

    /** The device id the game's experiments know the player by. */
    val experimentDeviceId = ExperimentDeviceIdStore()

    @JvmStatic
    fun setExperimentDeviceId(deviceId: String?) {
        // The id is set inside a coroutine, so experimentDeviceId may still hold the old value
        // right after this returns.
        started.appScope.launch { ExperimentDeviceIdSetter(deviceId).run() }
    }

    /** Gets the deep links the game is opened with; those that came before it are handed to it now. */
    @JvmStatic
    fun setDeepLinkReceivedCallback(callback: SayKitDeepLinkReceivedCallback?) {
        val handler = started.deepLinkHandler
        // Setting the callback and draining pending links run together in one block on the main
        // dispatcher; with a null callback the handler is cleared and pending links stay.
        started.runBlock(started.dispatchers.main) {
            handler.callback = callback
            if (callback != null) handler.processPendingLinks()
        }
    }

    /** Gets the rewards the player earns in the offerwall. */
    @JvmStatic
    fun setOfferwallRewardReceivedCallback(callback: SayKitOfferwallRewardReceivedCallback?) {
        // A plain assignment; null stops offerwall rewards from reaching the game.
        started.offerwallManager.rewardReceivedCallback = callback
    }

    /** Opens the offerwall at [placement], when the config enables it and it is not open yet. */
    @JvmStatic
    fun showOfferwall(placement: String, hideAdsNow: Boolean) {
        started.appScope.launch { started.offerwallManager.showOfferwall(placement, hideAdsNow) }
    }

    /** Opens the support page for the player's [token]; [callback] hears how it closed. */
    @JvmStatic
    @JvmOverloads
    fun showSupportPage(token: String, callback: SayKitSupportPageClosedCallback? = null) {
        // supportRouterLazy creates the router on first use.
        started.supportRouterLazy.value.open(token, callback)
    }

    // Billing

    private val billing: BillingComponent get() = checkNotNull(component) { "SayKit is not initialized" }.billingComponent

    /** The store's details of [products] (prices, subscription offers), as SayKitBillingProduct. */
    suspend fun fetchProducts(products: List<Product>): BillingResponse {
        val result = billing.manager.fetchProducts(products)
        @Suppress("UNCHECKED_CAST")
        val items = result.result as? List<PurchaseItem> ?: return result
        return BillingResponse(items.map { it.toSayKitBillingProduct() })
    }

    /** Buys [product]; a subscription with the offer [subscriptionOfferId], or else its base plan. */
    suspend fun purchaseProduct(product: Product, subscriptionOfferId: String? = null, offerPersonalized: Boolean = false) =
        billing.manager.purchase(product, subscriptionOfferId, PurchaseOptions(offerPersonalized), null, null)

    /** Consumes or acknowledges the purchase [transactionId] names, once the game has granted it. */
    suspend fun confirmPurchase(productId: String, type: ConfirmType, transactionId: String, payload: String = ""): BillingResponse {
        val result = billing.manager.confirmPurchase(productId, type, transactionId, payload)
        // The accepted purchase is tracked only when confirming reported no error.
        if (result.error == null) IapAcceptedTracker(billing.reporter, productId).track()
        return result
    }

    /** The bought in-app products and subscriptions; unacknowledged ones are confirmed on the way. */
    suspend fun restorePurchases() = billing.manager.restorePurchases()

    /**
     * Passes on the manager's confirmed products.
     */
    suspend fun getConfirmedProducts() = billing.manager.getConfirmedProducts()

    /** The purchases the game has not confirmed yet, to grant and then confirm. */
    suspend fun getNonConfirmedProducts() = billing.manager.getNonConfirmedProducts()

    /** Checks a purchase made elsewhere with the validation server; null, or the server's answer as it came. */
    suspend fun validateExternalPurchase(json: String?) = ExternalPurchaseValidationLambda(billing.validator, json).run() as String?

    /** Logs that the game shows an in-app offer; the same offer again only after a while. */
    @JvmStatic
    fun trackInAppOffer(offerId: String, offerType: String) {
        // The local copy evaluates the billing getter and its check once, so the launch uses the
        // same scope and reporter.
        val billing = billing
        billing.scope.launch { InAppOfferLogger(billing.reporter, offerId, offerType).invoke() }
    }

    /** Called when the purchases change outside a purchase flow. */
    @JvmStatic
    fun setPurchasesUpdatedCallback(callback: Runnable?) {
        // A null Runnable still installs a lambda, which then does nothing.
        billing.manager.callback = { callback?.run() }
    }
}
