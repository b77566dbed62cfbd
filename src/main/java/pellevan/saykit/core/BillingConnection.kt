/*
 * Wraps one Play Billing BillingClient, so every store call first makes sure of a connection and
 * turns a failed connection into the store's own BillingResult. The state flow is the hub: connect
 * launches the connection work, the client's state listener moves the state, and callers wait for
 * the first state the predicate accepts. Purchase updates from the client's listener are handed to
 * PurchasesUpdatedLambda in the SDK scope. A purchase flow leaves a deferred in pendingPurchase
 * and waits until something completes it. Confirmation of bought purchases sits on top and keeps
 * the failures worth retrying for later.
 */
package pellevan.saykit.core

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.PurchasesResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Where the connection to the store stands. */
sealed interface BillingState

data object BillingDisconnected : BillingState

data object BillingConnecting : BillingState

data object BillingConnected : BillingState

data class BillingSetupFailed(val result: BillingResult) : BillingState

/**
 * The connection to Google Play Billing. Each call connects first where there is no connection,
 * then asks the store; a failed connection answers the call with the store's result.
 */
class BillingConnection(private val sdk: SdkContext, private val activities: ActivityTracker) {
    val dependencies: SdkContext get() = sdk
    val context: SdkContext get() = sdk
    val services: SdkContext get() = sdk
    val host: SdkContext get() = sdk

    /**
     * Starts disconnected, so the first call always starts a connection.
     */
    val state = MutableStateFlow<BillingState>(BillingDisconnected)

    @Volatile
    var connectJob: Job? = null

    // The purchase flow waiting for the store's answer about its product.
    @Volatile
    var pendingProductId: String? = null

    @Volatile
    var pendingPurchase: CompletableDeferred<PurchaseUpdate>? = null

    /** The store's purchase updates that no purchase flow waits for. */
    val updates = MutableSharedFlow<PurchaseUpdate>()

    /**
     * Each purchases update from the store is handed to a new coroutine in the SDK scope, so the
     * client's callback returns at once. The connection itself and a null last argument go to
     * PurchasesUpdatedLambda.
     */
    @Suppress("UNCHECKED_CAST")
    val client: BillingClient = BillingClient.newBuilder(sdk.contextLazy.value)
        .setListener { result, purchases ->
            sdk.scope.launch(block = PurchasesUpdatedLambda(result, this, purchases, null) as suspend CoroutineScope.() -> Unit)
        }
        .build()

    val stateListener = object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            // Setup is finished off by BillingSetupFinishedLambda in a coroutine, not on the
            // client's callback thread.
            sdk.scope.launch { BillingSetupFinishedLambda(billingResult, this@BillingConnection)() }
        }

        override fun onBillingServiceDisconnected() {
            // Set directly, so the next call sees a state other than BillingConnected and starts a
            // new connection.
            state.value = BillingDisconnected
        }
    }

    /** Null once connected; otherwise the store's answer to the connection. */
    private suspend fun connect(): BillingResult? {
        if (state.value != BillingConnected) {
            // Launched every time the state is not BillingConnected, even while a connection is
            // already under way. UNDISPATCHED runs the start of the work at once in the caller's
            // thread, before the wait below begins.
            connectJob = sdk.scope.launch(start = CoroutineStart.UNDISPATCHED) { BillingConnectLambda(this@BillingConnection)(this) }
        }
        // Waits for the first state the predicate accepts. BillingConnected gives null, a failed
        // setup gives its result, and any other accepted state is answered as
        // SERVICE_DISCONNECTED.
        return when (val connected = state.first { NotConnectingPredicate().invoke(it) }) {
            BillingConnected -> null
            is BillingSetupFailed -> connected.result
            else -> BillingResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "disconnected")
        }
    }

    /**
     * A failed connection comes back with an empty purchase list. Otherwise PurchaseQuery asks the
     * client for the purchases of that type.
     */
    suspend fun queryPurchases(type: ProductType): PurchasesResult =
        connect()?.let { PurchasesResult(it, emptyList()) } ?: PurchaseQuery(client, type.value).query()

    suspend fun queryProductDetails(ids: List<String>, type: ProductType): ProductDetailsResult =
        connect()?.let { ProductDetailsResult(it, null) } ?: client.queryProductDetails(ids, type.value)

    /** Shows the store's purchase screen and waits for what it answers about [details]' product. */
    suspend fun launchBillingFlow(details: ProductDetails, offerToken: String?, offerPersonalized: Boolean): PurchaseUpdate {
        connect()?.let { return PurchaseUpdate(it) }
        val activity = activities.currentActivity.awaitValue()
        val answer = CompletableDeferred<PurchaseUpdate>()
        // Both pending fields are set before the flow is launched. No other reference to answer is
        // kept, so the await below returns only once something completes it through
        // pendingPurchase.
        pendingProductId = details.productId
        pendingPurchase = answer
        // Play Billing requires launchBillingFlow to run on the main thread, hence the switch to
        // the main dispatcher.
        val result = withContext(sdk.dispatchers.main) {
            client.launchBillingFlow(activity, BillingFlowParams(details, offerToken, offerPersonalized))
        }
        // On a failed launch, the pending fields are cleared before the launch result is returned,
        // so the deferred is dropped without being awaited.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            pendingProductId = null
            pendingPurchase = null
            return PurchaseUpdate(result)
        }
        return answer.await()
    }

    suspend fun consume(token: String): BillingResult = connect() ?: client.consumePurchase(token)

    suspend fun acknowledge(token: String): BillingResult = connect() ?: client.acknowledgePurchase(token)
}

/** Starts the store's connection; its listener reports how it ended. */
class BillingConnectWork(private val owner: BillingConnection) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // Returns as soon as the connection is started; its outcome arrives later through
        // stateListener.
        owner.client.startConnection(owner.stateListener)
        return Unit
    }
}

internal suspend fun queryPurchases(client: BillingClient, productType: String): PurchasesResult =
    client.queryPurchasesAsync(productType)

/** The details of the products bought of [productType]. */
internal suspend fun queryProducts(client: BillingClient, productType: ProductType): ProductDetailsResult {
    val (result, purchases) = queryPurchases(client, productType.value)
    // A failed purchases query comes back with a null details list, and no details are asked for.
    if (result.responseCode != BillingClient.BillingResponseCode.OK) return ProductDetailsResult(result, null)
    // Details are asked once per product: purchases of [A, B] and [A] ask for [A, B].
    return client.queryProductDetails(purchases.flatMap { it.products }.distinct(), productType.value)
}

/**
 * Acknowledges a bought purchase found unacknowledged. One the store cannot take now is kept in
 * t1, where the reconfirmation tries it again; null means not confirmed.
 */
class PurchaseConfirmer internal constructor(private val connection: BillingConnection, private val storage: PurchaseStorage) {
    suspend fun confirm(token: String): Any? {
        val result = connection.acknowledge(token)
        if (result.responseCode == BillingClient.BillingResponseCode.OK) return result
        if (result.responseCode in RETRIED) {
            // Only the codes in RETRIED are stored, always as NonConsumable. Any other failure,
            // such as ITEM_NOT_OWNED, returns null and is not kept.
            storage.addFailedConfirmation(FailedConfirmation(token, ConfirmType.NonConsumable))
        }
        return null
    }

    private companion object {
        val RETRIED = setOf(
            BillingClient.BillingResponseCode.NETWORK_ERROR,
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
        )
    }
}
