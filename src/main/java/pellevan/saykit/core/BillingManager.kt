/*
 * Turns the store billing service into the game-facing billing facade. initialize decides whether
 * the manager is active and wires the flows that restore and reconfirm purchases and call the game
 * back. Each call then runs the service on the billing dispatcher and logs the result there.
 * Restore, both queries and confirmation share one mutex, while fetchProducts and purchase do not
 * take it. active starts false, so initialize must run before any call can succeed.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * Billing calls reach the store service only while active. Every call except purchase checks
 * active itself and returns NotInitializedError otherwise.
 */
class BillingManager(
    sdk: SdkContext
) : BillingFacade, BillingDependencies by sdk {

    // The billing parts the manager's pieces read, under the names each gives them.
    val dependencies: BillingParts = sdk.billingParts
    val services: BillingParts get() = dependencies
    val context: BillingParts get() = dependencies

    /**
     * A plain field with no volatile or lock. initialize writes it, and every call and the
     * connectivity filter read it.
     */
    var active = false
    var purchaseInProgress = false
    /**
     * This is read at each event rather than captured, so assigning it after activate still takes
     * effect.
     */
    var callback: () -> Unit = {}
    /**
     * This serializes restore, both product queries and confirmation against each other, while
     * fetchProducts and purchase run outside it. Mutex is not reentrant, so none of these may call
     * another while holding the lock.
     */
    val mutex = Mutex()

    /**
     * active is set before the early return, so initialize(false, ...) makes every guarded call
     * return NotInitializedError, and the connectivity filter on active stops automatic restores.
     */
    fun initialize(enabled: Boolean, enableValidation: Boolean) {
        // Calling initialize again with true adds a second set of collectors beside the first,
        // since nothing launched here is ever cancelled.
        active = enabled
        if (!enabled) {
            return
        }

        // Set only when enabled; with enabled false, the service keeps whatever validation setting
        // it already had.
        billingService.validationEnabled = enableValidation

        with(billingService) {
            // The listener's arguments are ignored; only the current callback is invoked.
            handler = { callback() }

            // Collected in deps.scope for as long as that scope lives. The state flow gives its
            // current value first, so the service hears the present state at once.
            deps.connection.state
                .onEach { onConnectionStateChanged(it) }
                .launchIn(deps.scope)
        }

        // Each true from connectivity starts a restore, which waits for the mutex if another
        // guarded call holds it.
        connectivity.connectionState
            .filter { it }
            .filter { active }
            .onEach { restorePurchases() }
            .launchIn(scope)

        reconfirmationHelper.confirmedPurchases
            .onEach { callback() }
            .launchIn(scope)

        // Reconfirmation runs on every stored purchases update after the first one
        // and whenever connectivity comes back
        val helper = reconfirmationHelper
        helper.deps.logger.log("BillingReconfirmationHelper", "init", null)
        // Example: purchases emitting null, [a], [a, b] and [] pass the null filter as [a], [a, b]
        // and []. drop(1) removes [a] and the empty-list filter removes [], so reconfirm runs
        // once, for [a, b].
        helper.deps.purchaseStore.purchases
            .filterNotNull()
            .drop(1)
            .filter { it.isNotEmpty() }
            .onEach { helper.reconfirm() }
            .launchIn(helper.deps.scope)
        // Unlike the restore above, this is not gated on active, though it is set up only when
        // initialize runs with enabled true.
        helper.deps.connectivity.connectionState
            .filter { it }
            .onEach { helper.reconfirm() }
            .launchIn(helper.deps.scope)
    }

    suspend fun getNonConfirmedProducts(): BillingListResult {
        if (!active) {
            return BillingListResult(null, NotInitializedError)
        }
        return mutex.withLock {
            val method = "getNonConfirmedProducts"
            // Holding the lock across the service call keeps a restore or a confirmation from
            // running in the middle of this query.
            val result = withContext(dispatchers.billing) {
                billingService.queryNonConfirmedPurchases()
            }
            // The log call runs while the lock is still held, so log order follows call order.
            withContext(dispatchers.billing) {
                logger.log("BillingManager", method, result.toString())
            }
            result
        }
    }

    suspend fun fetchProducts(products: List<ProductRequest>): BillingResponse {
        if (!active) {
            return BillingResponse(NotInitializedError)
        }
        val method = "fetchProducts"
        // Takes no lock, so a fetch can run alongside a restore, a query or a confirmation.
        val result = withContext(dispatchers.billing) {
            billingService.fetchProducts(products)
        }
        withContext(dispatchers.billing) {
            logger.log("BillingManager", method, result.toString())
        }
        return result
    }

    suspend fun restorePurchases(): BillingListResult {
        if (!active) {
            return BillingListResult(null, NotInitializedError)
        }
        // Automatic restores from the connectivity flow and explicit ones queue on the same lock,
        // so they run one after another.
        return mutex.withLock {
            val method = "restorePurchases"
            val result = withContext(dispatchers.billing) {
                billingService.restorePurchases()
            }
            withContext(dispatchers.billing) {
                logger.log("BillingManager", method, result.toString())
            }
            result
        }
    }

    override suspend fun purchase(
        product: ProductRequest,
        offerToken: String?,
        params: PurchaseParams,
        accountId: String?,
        profileId: String?
    ): BillingResponse {
        // There is no active check here. launchPurchase returns NotInitializedError, and that
        // result is still logged.
        val method = "purchase"
        // One purchase runs at a time, and its result is shown in a dialog.
        val result = withContext(dispatchers.billing) {
            // Runs on the billing dispatcher; the result logged below is whatever
            // PurchaseCoroutine answers.
            PurchaseCoroutine(this@BillingManager, product, offerToken, params, accountId, profileId)()
        }
        withContext(dispatchers.billing) {
            logger.log("BillingManager", method, result.toString())
        }
        return result
    }

    suspend fun getConfirmedProducts(): BillingListResult {
        if (!active) {
            return BillingListResult(null, NotInitializedError)
        }
        return mutex.withLock {
            val method = "getConfirmedProducts"
            val result = withContext(dispatchers.billing) {
                billingService.queryPurchasedProducts()
            }
            withContext(dispatchers.billing) {
                logger.log("BillingManager", method, result.toString())
            }
            result
        }
    }

    suspend fun launchPurchase(
        product: ProductRequest,
        offerToken: String?,
        params: PurchaseParams,
        accountId: String?,
        profileId: String?
    ): BillingResponse {
        if (!active) {
            return BillingResponse(NotInitializedError)
        }
        // Takes no lock, so a purchase can run while a restore or a confirmation holds the mutex.
        val result = billingService.purchase(product, offerToken, params, accountId, profileId)
        // AlreadyOwnedError is first reported to purchase events and then still returned as the
        // error.
        if (result.error is AlreadyOwnedError) {
            val events = purchaseEvents
            val productId = product.id
            // withContext waits for onAlreadyOwned, which calls the service's handler, so the
            // caller gets the AlreadyOwnedError only after that handler has run.
            withContext(events.deps.dispatchers.billing) {
                events.onAlreadyOwned(productId)
            }
        }
        // The product type comes from the request, not from the store purchase.
        val toPurchaseInfo: (BillingPurchaseResult) -> PurchaseInfo = { purchase ->
            PurchaseInfo(
                purchase.product.id,
                product.type,
                purchase.product.name,
                purchase.product.description,
                purchase.purchase.transactionId,
                purchase.purchase.originalJson,
                purchase.purchase.signature
            )
        }
        val value = result.value
        // Any non-error value is cast to BillingPurchaseResult, so any other type makes the cast
        // throw.
        if (value !is BillingError) {
            // Example: the store answers for the product gems while the request said Consumable.
            // The PurchaseInfo gets the id gems, the type Consumable, and the store's transaction
            // id, JSON and signature.
            return BillingResponse(toPurchaseInfo(value as BillingPurchaseResult))
        }
        return BillingResponse(value)
    }

    suspend fun confirmPurchase(
        productId: String,
        type: ConfirmType,
        token: String,
        payload: String
    ): BillingResponse {
        if (!active) {
            return BillingResponse(NotInitializedError)
        }
        return mutex.withLock {
            val method = "confirmPurchase"
            // productId and payload are not passed on, so two calls that differ only in those
            // confirm the same purchase.
            val result = withContext(dispatchers.billing) {
                // The service needs only the type and the token, which it finds the purchase by.
                billingService.confirmPurchase(type, token)
            }
            withContext(dispatchers.billing) {
                logger.log("BillingManager", method, result.toString())
            }
            result
        }
    }

    /** confirmPurchase in its compiled form, which MutexContinuation re-enters on resume. */
    @JvmName("confirmPurchaseFrame")
    fun confirmPurchase(
        productId: String?,
        type: ConfirmType?,
        token: String?,
        payload: String?,
        continuation: Continuation<Any?>,
    ): Any? {
        // Needs a MutexContinuation; any other continuation fails the cast.
        val frame = continuation as MutexContinuation
        // When the sign bit of label is set, as with Int.MIN_VALUE or Int.MIN_VALUE + 1, the frame
        // is resuming: the stored result is returned, or its exception rethrown, instead of
        // starting again.
        if (frame.label and Int.MIN_VALUE != 0) return (frame.result as Result<*>).getOrThrow()
        frame.label = 1
        // Otherwise label becomes 1 and the suspending confirmPurchase starts with frame as its
        // continuation. It returns either its result at once or COROUTINE_SUSPENDED, in which case
        // the answer later reaches frame. A null argument fails its !! with NullPointerException.
        return suspend { confirmPurchase(productId!!, type!!, token!!, payload!!) }.startCoroutineUninterceptedOrReturn(frame)
    }
}
