// Stand-in for Google Play Billing (billing and billing-ktx): a store that answers unpaid. It
// connects, gives the details of the products in its catalogue (which the caller fills), lists no
// purchase, and ends every purchase flow cancelled, unless a test's own call sets the purchase
// the next flow ends with or adds an owned purchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class BillingResult(val responseCode: Int, val debugMessage: String = "") {
    override fun toString() = "BillingResult(responseCode=$responseCode, debugMessage=$debugMessage)"
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

class Purchase(
    val products: List<String>,
    val purchaseToken: String,
    val orderId: String?,
    val purchaseState: Int = PurchaseState.PURCHASED,
    val purchaseTime: Long = System.currentTimeMillis(),
    val signature: String = "",
) {
    /**
     * acknowledgePurchase flips this flag on the very object held in owned, so earlier references
     * see the change; a Play Billing Purchase is a fixed snapshot, and only a new query shows the
     * acknowledgement.
     */
    @Volatile
    var isAcknowledged: Boolean = false
        internal set

    // The purchase as the store signs it.
    val originalJson: String
        get() = JSONObject()
            .put("orderId", orderId)
            .put("productIds", JSONArray(products))
            .put("purchaseToken", purchaseToken)
            .put("purchaseState", purchaseState)
            .put("purchaseTime", purchaseTime)
            .put("acknowledged", isAcknowledged)
            .toString()

    override fun toString() = "Purchase($originalJson)"

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class ProductDetails(
    val productId: String,
    val productType: String,
    val name: String,
    val description: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? = null,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? = null,
) {
    class OneTimePurchaseOfferDetails(val priceAmountMicros: Long, val priceCurrencyCode: String, val formattedPrice: String)

    class SubscriptionOfferDetails(val offerId: String?, val offerToken: String, val pricingPhases: PricingPhases)

    class PricingPhases(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase(
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
        val formattedPrice: String,
        val billingPeriod: String,
    )

    override fun toString() = "ProductDetails(productId=$productId, productType=$productType)"
}

class BillingFlowParams(val productDetails: ProductDetails, val offerToken: String?, val isOfferPersonalized: Boolean)

// billing-ktx's results of the suspending queries.
data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

data class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
        const val NETWORK_ERROR = 12
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        /**
         * Builds without any enablePendingPurchases call, which this stub lacks; Play Billing's
         * build throws unless pending purchases were enabled.
         */
        fun build() = BillingClient(checkNotNull(listener))
    }

    @Volatile
    private var stateListener: BillingClientStateListener? = null

    val isReady: Boolean get() = stateListener != null

    fun startConnection(listener: BillingClientStateListener) {
        val result = answer()
        if (result.responseCode == BillingResponseCode.OK) stateListener = listener
        listener.onBillingSetupFinished(result)
    }

    fun endConnection() {
        // Ending the connection calls onBillingServiceDisconnected here; in Play Billing that
        // callback is only for a connection that is lost, and endConnection does not trigger it.
        stateListener?.onBillingServiceDisconnected()
        stateListener = null
    }

    suspend fun queryPurchasesAsync(productType: String): PurchasesResult {
        val result = connected()
        val purchases = if (result.responseCode == BillingResponseCode.OK) owned.filter { typeOf(it) == productType } else emptyList()
        return PurchasesResult(result, purchases)
    }

    suspend fun queryProductDetails(productIds: List<String>, productType: String): ProductDetailsResult {
        val result = connected()
        if (result.responseCode != BillingResponseCode.OK) return ProductDetailsResult(result, null)
        return ProductDetailsResult(result, catalogue.filter { it.productId in productIds && it.productType == productType })
    }

    /** Shows nothing: the flow ends at once, cancelled, or with [nextPurchase] where a test set one. */
    fun launchBillingFlow(@Suppress("UNUSED_PARAMETER") activity: Activity, params: BillingFlowParams): BillingResult {
        val result = connected()
        if (result.responseCode != BillingResponseCode.OK) return result
        lastFlow = params
        // A product that is already in owned still goes through the flow; Play Billing answers
        // ITEM_ALREADY_OWNED for a one-time product that has not been consumed.
        val purchase = nextPurchase?.takeIf { params.productDetails.productId in it.products }
        nextPurchase = null
        if (purchase == null) {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "cancelled"), null)
        } else {
            owned.add(purchase)
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        }
        return result
    }

    suspend fun consumePurchase(purchaseToken: String): BillingResult = confirm(purchaseToken) { owned.remove(it) }

    suspend fun acknowledgePurchase(purchaseToken: String): BillingResult = confirm(purchaseToken) { it.isAcknowledged = true }

    private fun confirm(token: String, action: (Purchase) -> Unit): BillingResult {
        val result = connected()
        if (result.responseCode != BillingResponseCode.OK) return result
        val purchase = owned.firstOrNull { it.purchaseToken == token && it.purchaseState == Purchase.PurchaseState.PURCHASED }
            ?: return BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned")
        action(purchase)
        return result
    }

    private fun connected() = if (isReady) answer() else BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected")

    private fun answer() = outage?.let { BillingResult(it, "outage") } ?: BillingResult(BillingResponseCode.OK)

    private fun typeOf(purchase: Purchase) =
        catalogue.firstOrNull { it.productId in purchase.products }?.productType ?: ProductType.INAPP

    companion object {
        /** The products the store sells; the caller fills it. */
        val catalogue: MutableList<ProductDetails> = java.util.concurrent.CopyOnWriteArrayList()

        /** What the user owns: nothing, unless a test adds a purchase. */
        val owned: MutableList<Purchase> = java.util.concurrent.CopyOnWriteArrayList()

        /** The purchase the next flow for its product ends with; only a test sets it. */
        @Volatile
        var nextPurchase: Purchase? = null

        /** While set, the store answers every call with this code, as a store that is down does. */
        @Volatile
        var outage: Int? = null

        /** The last purchase flow launched. */
        @Volatile
        var lastFlow: BillingFlowParams? = null

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)

        /** Forgets the catalogue, the purchases and the settings of the tests. */
        fun reset() {
            catalogue.clear()
            owned.clear()
            nextPurchase = null
            outage = null
            lastFlow = null
        }
    }
}
