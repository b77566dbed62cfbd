/*
 * Runs one Google Play purchase of a single product through to a result. The product's details are
 * queried, matched and mapped; subscriptions get an offer token. The billing flow is then launched
 * and the matching purchase is checked, reported, synced and validated. Each step that fails
 * returns an error BillingResponse at once, so later steps run only after the earlier ones
 * succeed. BillingResult.fail turns billing client response codes into those errors, and the other
 * failures go through billing.handleError.
 */
package pellevan.saykit.core

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.withContext

/**
 * Holds the inputs of one purchase attempt; purchase() is its only entry point.
 */
internal class PurchaseFlow(
    private val billing: GoogleBillingService,
    private val request: ProductRequest,
    private val offerId: String?,
    private val options: PurchaseOptions?,
    private val accountId: String?,
    private val profileId: String?,
) {

    suspend fun purchase(): BillingResponse {
        Log.log(
            billing.app.logger(),
            "GoogleBilling",
            "purchase",
            "request: id=${request.productId} subscriptionOfferId=$offerId",
        )
        val (queryResult, productDetailsList) = billing.app.billingConnection()
            .queryProductDetails(listOf(request.productId), request.kind.toProductType())
        // fail returns null for OK, so this returns early only on a failed query.
        queryResult.fail("query product")?.let { return it }

        // Both id and type must match, so a product with the same id but the other type is not
        // taken; the when turns the request's type into the billing client's type constant.
        val productDetails = productDetailsList?.find { details ->
            details.productId == request.productId &&
                details.productType == when (request.kind.toProductType()) {
                    ProductType.InApp -> BillingClient.ProductType.INAPP
                    ProductType.Subscription -> BillingClient.ProductType.SUBS
                }
        } ?: return billing.handleError(UnknownBillingError("Failed to get product"), "purchase", "purchase")

        val kind = request.kind
        val product = ProductDetailsMapper.toProductInfo(productDetails, kind, kind.toProductType())
            ?: return billing.handleError(UnknownBillingError("Failed to map product"), "purchase", "purchase")

        // Subscriptions need an offer token: the default one, or the one of the requested offer
        val offerToken: String? = if (request.kind.toProductType() == ProductType.Subscription) {
            val subscription = product as? SubscriptionProduct
            // With no offerId the product's default token is used, otherwise the token of the
            // offer whose id matches; if the product is not a SubscriptionProduct both give null
            // and the error below is returned.
            val token = if (offerId == null) {
                subscription?.offerToken
            } else {
                subscription?.offers?.find { it.id == offerId }?.token
            }
            token ?: return billing.handleError(
                UnknownBillingError("Failed to find an offer with id=$offerId"),
                "purchase",
                "purchase",
            )
        } else {
            null
        }

        // With no options, the offer is not marked personalized.
        val offerPersonalized = options != null && options.offerPersonalized
        val flowResult = billing.app.billingConnection()
            .launchBillingFlow(productDetails, offerToken, offerPersonalized)
        // A cancelled flow is logged and returned as UserCancelledError without going through
        // handleError.
        flowResult.billingResult.fail("billing flow result")?.let { return it }

        // The flow may return several purchases; the first one whose products contain the
        // requested id is used.
        val purchase = flowResult.purchases?.find { it.products.contains(request.productId) }
            ?: return billing.handleError(UnknownBillingError("Failed to get purchase"), "purchase", "purchase")

        // The when has no other branch, so any other state, such as purchased, goes on to
        // reporting below.
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PENDING,
            -> return billing.handleError(PurchasePendingError.instance, "purchase", "purchase")

            Purchase.PurchaseState.UNSPECIFIED_STATE,
            -> return billing.handleError(
                UnknownBillingError("Purchase state is unspecified"),
                "purchase",
                "purchase",
            )
        }

        val reporter = billing.app.errorReporter()
        val productId = request.productId
        val price = product.details.price
        val currency = product.details.currency
        val receipt = purchase.originalJson
        val signature = purchase.signature
        // The values are read before switching, and the report runs on the reporter's logic
        // dispatcher.
        withContext(reporter.dispatchers.current().logicDispatcher) {
            reporter.reportIapPurchase(
                currency = currency,
                receipt = receipt,
                price = price,
                productId = productId,
                signature = signature,
                accountId = accountId,
                profileId = profileId,
            )
        }

        val observer = billing.app.observer()
        // Syncing runs on the IO dispatcher before validation, so it also happens for purchases
        // that then fail validation.
        withContext(observer.dispatchers.current().ioDispatcher) {
            observer.syncPurchase(product)
        }

        // A null result counts as success. ValidationFailed returns InvalidPurchaseError with no
        // adjustment report. AdjustRequired reports the catalog price and currency with the
        // purchase token and marks the result adjusted.
        val isAdjusted = when (val validation = billing.validatePurchase(purchase, product)) {
            null, is ValidationSuccess -> false
            is ValidationFailed -> return BillingResponse(InvalidPurchaseError)
            is AdjustRequired -> {
                val adjustReporter = billing.app.errorReporter()
                val originalPrice = product.details.price
                val originalCurrency = product.details.currency
                val purchaseToken = purchase.purchaseToken
                val adjustToken = validation.adjustToken
                withContext(adjustReporter.dispatchers.current().logicDispatcher) {
                    adjustReporter.reportAdjustment(
                        price = originalPrice,
                        currency = originalCurrency,
                        purchaseToken = purchaseToken,
                        adjustToken = adjustToken,
                    )
                }
                true
            }
        }

        // The purchase token is used as the transaction id.
        val result = BillingPurchaseResult(
            product,
            BillingPurchase(
                productId = product.id,
                transactionId = purchase.purchaseToken,
                originalJson = purchase.originalJson,
                signature = purchase.signature,
            ),
            isAdjusted,
        )

        return BillingResponse(result)
    }

    // Maps a failed billing response to an error response; null when the response is OK
    private suspend fun BillingResult.fail(message: String): BillingResponse? {
        // Known codes map to fixed errors, and both unavailable codes give
        // BillingUnavailableError. Any other code goes to BillingErrorMapper with a context such
        // as "purchase, <product id>, query product", which names the product and the failing
        // step.
        return when (responseCode) {
            BillingClient.BillingResponseCode.OK -> null
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                val error = UserCancelledError.instance
                Log.log(billing.app.logger(), "GoogleBilling", "purchase", "error=$error operation=purchase")
                BillingResponse(error)
            }
            BillingClient.BillingResponseCode.NETWORK_ERROR ->
                billing.handleError(BillingNetworkError, "purchase", "purchase")
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            -> billing.handleError(BillingUnavailableError, "purchase", "purchase")
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                billing.handleError(AlreadyOwnedError.instance, "purchase", "purchase")
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED ->
                billing.handleError(ItemNotOwnedError, "purchase", "purchase")
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ->
                billing.handleError(GoogleDisconnectedError.instance, "purchase", "purchase")
            else -> billing.handleError(
                BillingErrorMapper.map(this, "purchase, ${request.productId}, $message"),
                "purchase",
                "purchase",
            )
        }
    }
}
