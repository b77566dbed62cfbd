package pellevan.saykit

import android.content.Context
import kotlinx.coroutines.launch
import pellevan.saykit.core.BillingComponent
import pellevan.saykit.core.BillingResponse
import pellevan.saykit.core.ConfirmType
import pellevan.saykit.core.DiComponent
import pellevan.saykit.core.ExternalPurchaseValidationLambda
import pellevan.saykit.core.IapAcceptedTracker
import pellevan.saykit.core.InAppOfferLogger
import pellevan.saykit.core.Product
import pellevan.saykit.core.PurchaseItem
import pellevan.saykit.core.PurchaseOptions
import pellevan.saykit.core.RemoteConfigStore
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
        private set

    internal var initStateCallback: SayKitInitStateChangedCallback? = null

    /** Starts the SDK once; a later call is ignored. */
    @JvmStatic
    @JvmOverloads
    fun init(
        context: Context,
        appKey: String,
        config: SayKitConfig = SayKitConfig(),
        callback: SayKitInitStateChangedCallback? = null,
    ) {
        synchronized(this) {
            if (component != null) return
            localConfig = config
            initStateCallback = callback
            component = DiComponent(context, appKey).also { it.start() }
        }
    }

    /** Called each time a new remote config is in use; [gameSettings] then holds its game part. */
    @JvmStatic
    fun setRemoteConfigUpdatedCallback(callback: Runnable?) {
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
        if (result.error == null) IapAcceptedTracker(billing.reporter, productId).track()
        return result
    }

    /** The bought in-app products and subscriptions; unacknowledged ones are confirmed on the way. */
    suspend fun restorePurchases() = billing.manager.restorePurchases()

    suspend fun getConfirmedProducts() = billing.manager.getConfirmedProducts()

    /** The purchases the game has not confirmed yet, to grant and then confirm. */
    suspend fun getNonConfirmedProducts() = billing.manager.getNonConfirmedProducts()

    /** Checks a purchase made elsewhere with the validation server; null, or the server's answer as it came. */
    suspend fun validateExternalPurchase(json: String?) = ExternalPurchaseValidationLambda(billing.validator, json).run() as String?

    /** Logs that the game shows an in-app offer; the same offer again only after a while. */
    @JvmStatic
    fun trackInAppOffer(offerId: String, offerType: String) {
        val billing = billing
        billing.scope.launch { InAppOfferLogger(billing.reporter, offerId, offerType).invoke() }
    }

    /** Called when the purchases change outside a purchase flow. */
    @JvmStatic
    fun setPurchasesUpdatedCallback(callback: Runnable?) {
        billing.manager.callback = { callback?.run() }
    }
}
