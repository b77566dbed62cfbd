/*
 * Wraps the Play Billing client in suspend calls that report problems as BillingResponse values
 * instead of throwing. Each public entry point moves its work onto the logic dispatcher, lets
 * cancellation propagate, and turns any other exception into an UnknownBillingError. The helpers
 * below map every BillingClient response code to a billing error in the same way: an OK code lets
 * the work continue, and any other code ends it. Restoring and querying purchases share one pass
 * over all product types: query the purchases, confirm the unacknowledged ones, optionally
 * validate them against product details, then merge the results. Failed confirmations are retried
 * when the connection comes up, on sync, or on an explicit request, and store updates invoke
 * handler.
 */
package pellevan.saykit.core

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import pellevan.saykit.a.validateInternalPurchase
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class GoogleBillingService(
    sdk: SdkContext
) : BillingBase(sdk) {

    /**
     * Starts as a no-op. The collector in init reads this property on each emission, so a handler
     * assigned after construction still takes effect for later updates.
     */
    var handler: suspend () -> Unit = {}

    /**
     * The collection starts as soon as the object is constructed and runs in sdk.scope, so it
     * lasts as long as that scope rather than this instance.
     */
    init {
        // Purchases the store reports outside a purchase flow (a pending one that went through)
        // reach the handler.
        sdk.billing.updates.onEach { handler() }.launchIn(sdk.scope)
    }

    /** Once the store is reachable, the confirmations that failed are tried again. */
    suspend fun onConnectionStateChanged(state: BillingState) {
        // Every state is logged, including states that do not trigger a retry.
        Log.message(sdk.logger, "GoogleBilling", "onConnectionStateChanged", "state=$state")
        // The string "connected" is passed as the retry request, and sync passes "sync" the same
        // way.
        if (state == BillingConnected) retryFailedConfirmations("connected")
    }

    /** The verdict a purchase flow acts on; null when validation is off or ignored the purchase. */
    suspend fun validatePurchase(purchase: Purchase, product: PurchaseItem): PurchaseValidation? =
        when (val decision = acknowledgePurchase(purchase, product)) {
            // A disabled validator (null) and an Ignored decision both become null, so the caller
            // cannot tell them apart.
            null, ValidationDecision.Ignored -> null
            // A validator that produced no result counts as a failed validation, not as a success.
            ValidationDecision.NoResult -> ValidationFailed
            is ValidationDecision.Success -> decision.token?.let(::AdjustRequired) ?: ValidationSuccess(null)
        }

    // The other names the retry of failed confirmations is called by.
    suspend fun execute(request: RetryRequest) = retryFailedConfirmations(request)

    /**
     * The result is whatever RetryOutcome the retry produces, including NoRetryOutcome on an
     * exception.
     */
    suspend fun sync() = retryFailedConfirmations("sync")

    /** The retry in its compiled form, which SuspendContinuation re-enters on resume. */
    fun runRequest(continuation: Continuation<Any?>): Any? {
        // The cast throws ClassCastException for any other continuation type.
        val frame = continuation as SuspendContinuation
        // When the sign bit of label is set, the frame is being resumed, so the stored result is
        // returned and sync is not started again.
        if (frame.label and Int.MIN_VALUE != 0) return frame.result
        frame.label = 1
        // Returns either the finished value or the coroutine-suspended marker, so the caller must
        // handle both.
        return suspend { sync() }.startCoroutineUninterceptedOrReturn(frame)
    }

    /** The same, for StateMachineContinuation. */
    @JvmName("retryFailedConfirmationsFrame")
    fun retryFailedConfirmations(request: RetryRequest, continuation: Continuation<Unit>): Any? {
        val frame = continuation as StateMachineContinuation
        // The stored value must be a Result, and getOrThrow rethrows a failure that was captured
        // while suspended.
        if (frame.label and Int.MIN_VALUE != 0) return (frame.result as Result<*>).getOrThrow()
        frame.label = 1
        @Suppress("UNCHECKED_CAST")
        return suspend { retryFailedConfirmations(request) }.startCoroutineUninterceptedOrReturn(frame as Continuation<Any?>)
    }

    /**
     * Runs on the logic dispatcher. Cancellation is rethrown so structured concurrency still
     * works. Any other Throwable is logged and handed to handleError as an UnknownBillingError
     * whose message has the function name and the exception message. The other entry points below
     * follow the same shape.
     */
    suspend fun fetchProducts(products: List<Product>): BillingResponse {
        val functionName = "fetchProducts"
        val action = "fetch"
        return try {
            withContext(sdk.coroutineDispatchers.logic) {
                // The fetcher is constructed and then called through its invoke operator.
                BillingProductsFetcher(this@GoogleBillingService, products)()
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Log.exception(sdk.logger, "GoogleBilling", functionName, t)
            handleError(
                UnknownBillingError("$functionName, exception: ${t.message}"),
                functionName,
                action
            )
        }
    }

    /**
     * Same error handling as fetchProducts, labelled "fetch non confirmed".
     */
    suspend fun queryNonConfirmedPurchases(): BillingResponse {
        val functionName = "queryNonConfirmedPurchases"
        val action = "fetch non confirmed"
        return try {
            withContext(sdk.coroutineDispatchers.logic) {
                NonConfirmedPurchasesFetcher(this@GoogleBillingService).fetch()
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Log.exception(sdk.logger, "GoogleBilling", functionName, t)
            handleError(
                UnknownBillingError("$functionName, exception: ${t.message}"),
                functionName,
                action
            )
        }
    }

    /**
     * Runs the same purchase pass as queryPurchasedProducts. Only the function name and action
     * used in logs and errors differ.
     */
    suspend fun restorePurchases(): BillingResponse {
        val functionName = "restorePurchases"
        val action = "restore"
        return try {
            withContext(sdk.coroutineDispatchers.logic) {
                fetchPurchaseDetails("restorePurchases", "restore")
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Log.exception(sdk.logger, "GoogleBilling", functionName, t)
            handleError(
                UnknownBillingError("$functionName, exception: ${t.message}"),
                functionName,
                action
            )
        }
    }

    /**
     * Returns null without calling the validator when validation is disabled. Otherwise it passes
     * the purchase token, raw JSON, signature, order id, and the product's price and currency.
     */
    suspend fun acknowledgePurchase(purchase: Purchase, product: BillingProduct): ValidationDecision? {
        if (!validationEnabled) return null
        return sdk.billingParts.validator.validateInternalPurchase(
            purchase.purchaseToken,
            purchase.originalJson,
            purchase.signature,
            product.details.price,
            product.details.currencyCode,
            purchase.orderId
        )
    }

    // Queries purchases of every product type, confirms the unacknowledged ones and,
    // when validation is enabled, drops purchases the validator rejects.
    suspend fun fetchPurchaseDetails(functionName: String, action: String): BillingResponse {
        // Both lists start empty, so a product type with no purchases contributes nothing.
        var inAppPurchases: List<Purchase> = emptyList()
        var subscriptionPurchases: List<Purchase> = emptyList()
        for (type in BillingProductType.entries) {
            val (billingResult, purchases) = sdk.billing.queryPurchases(type)
            // USER_CANCELED is logged and wrapped directly rather than going through handleError.
            // Codes not listed go through createBillingError, with context built from the function
            // name, the type's productType and the step.
            val purchasesError = when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    val error = BillingCanceledError
                    Log.message(sdk.logger, "GoogleBilling", functionName, "error=$error operation=$action")
                    BillingResponse(error)
                }
                BillingClient.BillingResponseCode.NETWORK_ERROR ->
                    handleError(BillingNetworkError, functionName, action)
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
                    handleError(BillingUnavailableError, functionName, action)
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->
                    handleError(BillingUnavailableError, functionName, action)
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                    handleError(BillingAlreadyOwnedError, functionName, action)
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED ->
                    handleError(BillingNotOwnedError, functionName, action)
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ->
                    handleError(BillingDisconnectedError, functionName, action)
                BillingClient.BillingResponseCode.OK -> null
                else -> handleError(
                    createBillingError(billingResult, "$functionName, ${type.productType}, query purchases"),
                    functionName,
                    action
                )
            }
            // The first failing product type ends the whole call, and any purchases gathered for
            // earlier types are discarded.
            if (purchasesError != null) return purchasesError

            // Only purchases in the PURCHASED state go on, so pending purchases are left out.
            val purchased = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            // Because || short-circuits, confirm is called only for unacknowledged purchases. Such
            // a purchase is kept only when confirm returns non-null, so this query also confirms
            // purchases as a side effect.
            val confirmedPurchases = purchased.filter {
                it.isAcknowledged || sdk.purchaseConfirmer.confirm(it.purchaseToken) != null
            }
            // Collects the ids of every product in the kept purchases. An id appears twice if two
            // purchases contain it.
            val confirmedProductIds = confirmedPurchases.asSequence()
                .map { it.products }
                .flatten()
                .map { it }
                .toList()

            // With validation off, or with nothing confirmed, the confirmed list is used
            // unchecked.
            var checkedPurchases: List<Purchase> = confirmedPurchases
            if (validationEnabled && confirmedProductIds.isNotEmpty()) {
                val (detailsBillingResult, productDetails) =
                    sdk.billing.queryProductDetails(confirmedProductIds, type)
                // Same mapping as the purchases query, with "query products" in the context of
                // unlisted codes.
                val detailsError = when (detailsBillingResult.responseCode) {
                    BillingClient.BillingResponseCode.USER_CANCELED -> {
                        val error = BillingCanceledError
                        Log.message(sdk.logger, "GoogleBilling", functionName, "error=$error operation=$action")
                        BillingResponse(error)
                    }
                    BillingClient.BillingResponseCode.NETWORK_ERROR ->
                        handleError(BillingNetworkError, functionName, action)
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
                        handleError(BillingUnavailableError, functionName, action)
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->
                        handleError(BillingUnavailableError, functionName, action)
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                        handleError(BillingAlreadyOwnedError, functionName, action)
                    BillingClient.BillingResponseCode.ITEM_NOT_OWNED ->
                        handleError(BillingNotOwnedError, functionName, action)
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ->
                        handleError(BillingDisconnectedError, functionName, action)
                    BillingClient.BillingResponseCode.OK -> null
                    else -> handleError(
                        createBillingError(detailsBillingResult, "$functionName, ${type.productType}, query products"),
                        functionName,
                        action
                    )
                }
                if (detailsError != null) return detailsError

                // Details that createBillingProduct cannot turn into a product are dropped. When
                // productDetails is null, products is null and every lookup below finds nothing.
                val products = productDetails?.mapNotNull { createBillingProduct(it, null, type) }
                // A purchase is dropped only if a matched product gets InvalidPurchase. Products
                // without details are skipped, and all on an empty list is true. For example, a
                // purchase of [p1, p2] with details only for p1, where p1 validates, is kept. The
                // validator runs once per matched product.
                checkedPurchases = confirmedPurchases.filter { purchase ->
                    purchase.products
                        .mapNotNull { productId -> products?.firstOrNull { it.id == productId } }
                        .all { acknowledgePurchase(purchase, it) != InvalidPurchase }
                }
            }

            // Subscription results fill subscriptionPurchases, and every other type assigns
            // inAppPurchases.
            if (type == BillingProductType.Subscription) {
                subscriptionPurchases = checkedPurchases
            } else {
                inAppPurchases = checkedPurchases
            }
        }

        // Flattens the in-app product ids: purchases [p1, p2] and [p3] give [p1, p2, p3].
        val productIds = inAppPurchases.map { it.products }.flatten()
        // Each product of a subscription purchase becomes its own entry, sharing that purchase's
        // token and its time converted from milliseconds, so 1500 becomes 1.5 seconds.
        val subscriptions = subscriptionPurchases.map { purchase ->
            purchase.products.map { productId ->
                SubscriptionPurchase(
                    productId,
                    purchase.purchaseTime.toDuration(DurationUnit.MILLISECONDS),
                    purchase.purchaseToken
                )
            }
        }.flatten()
        return BillingResponse(RestoredPurchases(productIds, subscriptions))
    }

    /**
     * Same error handling as fetchProducts, labelled "fetch confirmed".
     */
    suspend fun queryPurchasedProducts(): BillingResponse {
        val functionName = "queryPurchasedProducts"
        val action = "fetch confirmed"
        return try {
            withContext(sdk.coroutineDispatchers.logic) {
                fetchPurchaseDetails("queryPurchasedProducts", "fetch confirmed")
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Log.exception(sdk.logger, "GoogleBilling", functionName, t)
            handleError(
                UnknownBillingError("$functionName, exception: ${t.message}"),
                functionName,
                action
            )
        }
    }

    /**
     * transactionId must be a purchase token, since confirmPurchaseInternal compares it with
     * purchaseToken.
     */
    suspend fun confirmPurchase(type: ConfirmType, transactionId: String): BillingResponse {
        val functionName = "confirmPurchase"
        val action = "accept"
        return try {
            withContext(sdk.coroutineDispatchers.logic) {
                // The argument order is swapped relative to this method's own parameters.
                confirmPurchaseInternal(transactionId, type)
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Log.exception(sdk.logger, "GoogleBilling", functionName, t)
            handleError(
                UnknownBillingError("$functionName, exception: ${t.message}"),
                functionName,
                action
            )
        }
    }

    /**
     * Queries the purchases of the type's product type, finds the one with the given token, and
     * consumes or acknowledges it. Returns BillingResponse(true) only when every step answers OK.
     */
    suspend fun confirmPurchaseInternal(transactionId: String, type: ConfirmType): BillingResponse {
        val functionName = "confirmPurchaseInternal"
        val action = "accept"
        Log.message(sdk.logger, "GoogleBilling", functionName, "transactionId=$transactionId type=${type.value}")
        // Only purchases of the product type derived from the confirm type are searched, so a
        // token of another type is reported as not owned.
        val (purchasesBillingResult, purchases) = sdk.billing.queryPurchases(type.toProductType())
        val purchasesError = when (purchasesBillingResult.responseCode) {
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                val error = BillingCanceledError
                Log.message(sdk.logger, "GoogleBilling", functionName, "error=$error operation=$action")
                BillingResponse(error)
            }
            BillingClient.BillingResponseCode.NETWORK_ERROR ->
                handleError(BillingNetworkError, functionName, action)
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
                handleError(BillingUnavailableError, functionName, action)
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->
                handleError(BillingUnavailableError, functionName, action)
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                handleError(BillingAlreadyOwnedError, functionName, action)
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED ->
                handleError(BillingNotOwnedError, functionName, action)
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ->
                handleError(BillingDisconnectedError, functionName, action)
            BillingClient.BillingResponseCode.OK -> null
            else -> handleError(
                createBillingError(purchasesBillingResult, "$functionName, $transactionId, query purchases"),
                functionName,
                action
            )
        }
        if (purchasesError != null) return purchasesError

        // The match is on purchaseToken. A token that is not found becomes BillingNotOwnedError.
        val purchase = purchases.firstOrNull { it.purchaseToken == transactionId }
            ?: return handleError(BillingNotOwnedError, functionName, action)
        // A purchase found but not yet in the PURCHASED state, such as a pending one, is also
        // reported as not owned.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return handleError(BillingNotOwnedError, functionName, action)
        }

        // The first confirm type is consumed, the other two are acknowledged.
        val confirmResult = when (type.ordinal) {
            // This branch choice depends on the declaration order of ConfirmType. Reordering its
            // entries swaps consume and acknowledge. A fourth entry reaches the throwing else,
            // which confirmPurchase turns into a UnknownBillingError.
            0 -> sdk.billing.consume(transactionId)
            // Consumption does not check isAcknowledged, but acknowledgement refuses an already
            // acknowledged purchase and never calls the store for it.
            1, 2 -> {
                if (purchase.isAcknowledged) {
                    Log.message(
                        sdk.logger,
                        "GoogleBilling",
                        functionName,
                        "The product has already been acknowledged ($transactionId)"
                    )
                    return handleError(BillingAlreadyOwnedError, functionName, action)
                }
                sdk.billing.acknowledge(transactionId)
            }
            else -> throw NoWhenBranchMatchedException()
        }

        // Same mapping again, with "accept purchase" in the context of unlisted codes.
        val confirmError = when (confirmResult.responseCode) {
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                val error = BillingCanceledError
                Log.message(sdk.logger, "GoogleBilling", functionName, "error=$error operation=$action")
                BillingResponse(error)
            }
            BillingClient.BillingResponseCode.NETWORK_ERROR ->
                handleError(BillingNetworkError, functionName, action)
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
                handleError(BillingUnavailableError, functionName, action)
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->
                handleError(BillingUnavailableError, functionName, action)
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                handleError(BillingAlreadyOwnedError, functionName, action)
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED ->
                handleError(BillingNotOwnedError, functionName, action)
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ->
                handleError(BillingDisconnectedError, functionName, action)
            BillingClient.BillingResponseCode.OK -> null
            else -> handleError(
                createBillingError(confirmResult, "$functionName, $transactionId, accept purchase"),
                functionName,
                action
            )
        }
        if (confirmError != null) return confirmError

        // Reached only after the confirmation returned OK.
        return BillingResponse(true)
    }

    /**
     * offerId, accountId and profileId are passed to PurchaseFlow unchanged, null included, and
     * all purchase logic lives in that flow.
     */
    suspend fun purchase(
        product: Product,
        offerId: String?,
        options: PurchaseOptions,
        accountId: String?,
        profileId: String?
    ): BillingResponse {
        val functionName = "purchase"
        val action = "purchase"
        return try {
            withContext(sdk.coroutineDispatchers.logic) {
                PurchaseFlow(
                    this@GoogleBillingService,
                    product,
                    offerId,
                    options,
                    accountId,
                    profileId
                ).purchase()
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Log.exception(sdk.logger, "GoogleBilling", functionName, t)
            handleError(
                UnknownBillingError("$functionName, exception: ${t.message}"),
                functionName,
                action
            )
        }
    }

    /**
     * Unlike the other entry points, a failure here returns NoRetryOutcome instead of a
     * BillingResponse, and handleError is not called.
     */
    suspend fun retryFailedConfirmations(request: RetryRequest): RetryOutcome {
        val functionName = "retryFailedConfirmations"
        // The action equals the function name, so the exception is logged under
        // "retryFailedConfirmations".
        val action = functionName
        return try {
            withContext(sdk.coroutineDispatchers.logic) {
                RetryFailedConfirmations(this@GoogleBillingService).work(request)
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Log.exception(sdk.logger, "GoogleBilling", action, t)
            NoRetryOutcome
        }
    }
}
