package pellevan.saykit.core

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class GoogleBillingService(
    sdk: SdkContext
) : BillingBase(sdk) {

    var handler: suspend () -> Unit = {}

    suspend fun fetchProducts(products: List<Product>): BillingResponse {
        val functionName = "fetchProducts"
        val action = "fetch"
        return try {
            // All billing work is moved onto the logic dispatcher, whatever context the caller
            // suspends from.
            withContext(sdk.coroutineDispatchers.logicDispatcher) {
                BillingProductsFetcher(this@GoogleBillingService, products).fetch()
            }
        } catch (t: CancellationException) {
            // Cancellation is rethrown so the coroutine really stops, instead of being logged and
            // turned into an error response by the Throwable branch below.
            throw t
        } catch (t: Throwable) {
            Log.exception(sdk.logger, "GoogleBilling", functionName, t)
            // Any other exception is logged and turned into an error response carrying its
            // message, so callers receive a BillingResponse instead of a throw.
            handleError(
                BillingError2("$functionName, exception: ${t.message}"),
                functionName,
                action
            )
        }
    }

    suspend fun queryNonConfirmedPurchases(): BillingResponse {
        val functionName = "queryNonConfirmedPurchases"
        val action = "fetch non confirmed"
        return try {
            withContext(sdk.coroutineDispatchers.logicDispatcher) {
                NonConfirmedPurchasesFetcher(this@GoogleBillingService).fetch()
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Log.exception(sdk.logger, "GoogleBilling", functionName, t)
            handleError(
                BillingError2("$functionName, exception: ${t.message}"),
                functionName,
                action
            )
        }
    }

    suspend fun restorePurchases(): BillingResponse {
        val functionName = "restorePurchases"
        val action = "restore"
        return try {
            withContext(sdk.coroutineDispatchers.logicDispatcher) {
                // Restore and queryPurchasedProducts run the same fetch and differ only in the
                // labels used for logging.
                fetchPurchaseDetails("restorePurchases", "restore")
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Log.exception(sdk.logger, "GoogleBilling", functionName, t)
            handleError(
                BillingError2("$functionName, exception: ${t.message}"),
                functionName,
                action
            )
        }
    }

    suspend fun acknowledgePurchase(purchase: Purchase, product: BillingProduct): PurchaseResult? {
        // Null means "not validated". The filter in fetchPurchaseDetails treats null as valid,
        // because only InvalidPurchase removes a purchase.
        if (!validationEnabled) return null
        return sdk.purchaseStore.validatePurchase(
            product.details.price,
            product.details.currencyCode,
            product.id,
            purchase.purchaseToken,
            purchase.signature,
            purchase.originalJson
        )
    }

    // Queries purchases of every product type, confirms the unacknowledged ones and,
    // when validation is enabled, drops purchases the validator rejects.
    suspend fun fetchPurchaseDetails(functionName: String, action: String): BillingResponse {
        var inAppPurchases: List<Purchase> = emptyList()
        var subscriptionPurchases: List<Purchase> = emptyList()
        for (type in BillingProductType.entries) {
            val (billingResult, purchases) = sdk.billing.queryPurchases(type)
            val purchasesError = when (billingResult.responseCode) {
                // USER_CANCELED is only logged and wrapped, not passed through handleError like
                // the other codes. OK yields null so processing continues.
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    val error = BillingCanceledError
                    Log.message(sdk.logger, "GoogleBilling", functionName, "error=$error operation=$action")
                    BillingResponse(error)
                }
                BillingClient.BillingResponseCode.NETWORK_ERROR ->
                    handleError(BillingNetworkError, functionName, action)
                // BILLING_UNAVAILABLE and SERVICE_UNAVAILABLE both map to BillingUnavailableError,
                // so callers cannot tell them apart.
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
            // An error for any product type aborts the whole fetch. Purchases already collected
            // for earlier types are discarded, not returned partially.
            if (purchasesError != null) return purchasesError

            // Only PURCHASED entries go on, so pending purchases are neither confirmed nor
            // returned.
            val purchased = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            val confirmedPurchases = purchased.filter {
                // The || short-circuits, so confirm runs only for unacknowledged purchases. A
                // non-null confirm result counts as confirmed; a null result drops the purchase
                // from this fetch.
                it.isAcknowledged || sdk.purchaseConfirmer.confirm(it.purchaseToken) != null
            }
            // A purchase can hold several products, so all their IDs are flattened into one list
            // for a single details query.
            val confirmedProductIds = confirmedPurchases.asSequence()
                .map { it.products }
                .flatten()
                .map { it }
                .toList()

            var checkedPurchases: List<Purchase> = confirmedPurchases
            // The details query is skipped when validation is off or nothing was confirmed. In
            // that case every confirmed purchase is kept unchecked.
            if (validationEnabled && confirmedProductIds.isNotEmpty()) {
                val (detailsBillingResult, productDetails) =
                    sdk.billing.queryProductDetails(confirmedProductIds, type)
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

                // createBillingProduct results that are null are dropped. If productDetails is
                // null, products is null and no purchase can be checked, so every confirmed
                // purchase of this type is kept.
                val products = productDetails?.mapNotNull { createBillingProduct(it, null, type) }
                checkedPurchases = confirmedPurchases.filter { purchase ->
                    purchase.products
                        .mapNotNull { productId -> products?.firstOrNull { it.id == productId } }
                        .all { acknowledgePurchase(purchase, it) != InvalidPurchase }
                }
            }

            // Each product type is visited once, so each list is assigned at most once per call.
            if (type == BillingProductType.Subscription) {
                subscriptionPurchases = checkedPurchases
            } else {
                inAppPurchases = checkedPurchases
            }
        }

        // In-app purchases are flattened to product IDs. The same ID appears twice if it occurs in
        // two purchases.
        val productIds = inAppPurchases.map { it.products }.flatten()
        // Each product of a subscription purchase becomes its own SubscriptionPurchase. Products
        // of the same purchase share its token and purchase time.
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

    suspend fun queryPurchasedProducts(): BillingResponse {
        val functionName = "queryPurchasedProducts"
        val action = "fetch confirmed"
        return try {
            withContext(sdk.coroutineDispatchers.logicDispatcher) {
                fetchPurchaseDetails("queryPurchasedProducts", "fetch confirmed")
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Log.exception(sdk.logger, "GoogleBilling", functionName, t)
            handleError(
                BillingError2("$functionName, exception: ${t.message}"),
                functionName,
                action
            )
        }
    }

    suspend fun confirmPurchase(type: ConfirmType, transactionId: String): BillingResponse {
        val functionName = "confirmPurchase"
        val action = "accept"
        return try {
            withContext(sdk.coroutineDispatchers.logicDispatcher) {
                confirmPurchaseInternal(transactionId, type)
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Log.exception(sdk.logger, "GoogleBilling", functionName, t)
            handleError(
                BillingError2("$functionName, exception: ${t.message}"),
                functionName,
                action
            )
        }
    }

    suspend fun confirmPurchaseInternal(transactionId: String, skProduct: ConfirmType): BillingResponse {
        val functionName = "confirmPurchaseInternal"
        val action = "accept"
        Log.message(sdk.logger, "GoogleBilling", functionName, "transactionId=$transactionId type=${skProduct.value}")
        val (purchasesBillingResult, purchases) = sdk.billing.queryPurchases(skProduct.toBillingProductType())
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

        // transactionId is matched against purchaseToken. A missing token and a non-PURCHASED (for
        // example pending) purchase both report NotOwned.
        val purchase = purchases.firstOrNull { it.purchaseToken == transactionId }
            ?: return handleError(BillingNotOwnedError, functionName, action)
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return handleError(BillingNotOwnedError, functionName, action)
        }

        // The first confirm type is consumed, the other two are acknowledged.
        val confirmResult = when (skProduct.ordinal) {
            // This branch choice depends on the declaration order of ConfirmType. Reordering its
            // entries swaps consume and acknowledge. A fourth entry reaches the throwing else,
            // which confirmPurchase turns into a BillingError2.
            0 -> sdk.billing.consume(transactionId)
            1, 2 -> {
                // A purchase that is already acknowledged returns an AlreadyOwned error without
                // calling acknowledge again. Consumption has no such pre-check.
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

        // True is returned only after the consume or acknowledge call reported OK.
        return BillingResponse(true)
    }

    suspend fun purchase(
        product: Product,
        transactionId: String,
        purchaseInfo: PurchaseInfo,
        initialAdId: String,
        initialPlacementId: String
    ): BillingResponse {
        val functionName = "purchase"
        val action = "purchase"
        return try {
            withContext(sdk.coroutineDispatchers.logicDispatcher) {
                PurchaseFlow(
                    this@GoogleBillingService,
                    product,
                    transactionId,
                    purchaseInfo,
                    initialAdId,
                    initialPlacementId
                ).startPurchase()
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Log.exception(sdk.logger, "GoogleBilling", functionName, t)
            handleError(
                BillingError2("$functionName, exception: ${t.message}"),
                functionName,
                action
            )
        }
    }

    suspend fun retryFailedConfirmations(request: RetryRequest): RetryOutcome {
        val functionName = "retryFailedConfirmations"
        val action = functionName
        return try {
            withContext(sdk.coroutineDispatchers.logicDispatcher) {
                RetryFailedConfirmations(this@GoogleBillingService).work(request)
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Log.exception(sdk.logger, "GoogleBilling", action, t)
            // Failures here do not go through handleError. They become NoRetryOutcome, so the
            // caller sees "nothing to retry" rather than an error.
            NoRetryOutcome
        }
    }
}
