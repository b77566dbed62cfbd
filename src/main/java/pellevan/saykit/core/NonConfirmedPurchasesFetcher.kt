/*
 * Finds purchases that are paid for but not yet acknowledged, acknowledges them and reports the
 * ones that got a result. For each product type, fetch queries purchases and keeps those in
 * PURCHASED state whose failed-confirmation lookup returns null. It then loads Play product
 * details and stored product info for their ids, pairs each id with a purchase and its details,
 * and acknowledges through the owner. The first non-OK billing response ends the whole fetch with
 * checkResponse's error response; otherwise one BillingResponse carries all collected records.
 */
package pellevan.saykit.core

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.withContext
import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo

class NonConfirmedPurchasesFetcher(private val owner: GoogleBillingService) {
    suspend fun fetch(): BillingResponse {
        Log.log(owner.store.loggerProvider(), "GoogleBilling", "queryNonConfirmedPurchases", null)
        val records = ArrayList<PurchaseRecord>()
        for (type in ProductType.entries) {
            val result = connection().queryPurchases(type)
            // Returning here drops records already built for earlier product types.
            checkResponse(result.billingResult, type, "query purchases")?.let { return it }
            val purchases = result.purchasesList

            val unconfirmedPurchases = purchases
                .filterNot { it.isAcknowledged }
                .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                .filter {
                    val purchaseStorage = owner.store.purchaseStorage()
                    // The stored lookup runs on the IO dispatcher, and a purchase stays only when
                    // it yields null for that purchase token.
                    null == withContext(
                        (purchaseStorage.dependencies.dispatchers() as DefaultDispatchers).ioDispatcher,
                        FailedConfirmationQuery(purchaseStorage, it.purchaseToken),
                    )
                }

            // Each purchase contributes one id per product it lists, so a multi-product purchase
            // adds several ids.
            val productIds = unconfirmedPurchases.flatMap { it.products }
            // When no ids are left, the details query and database read are skipped for this type.
            if (productIds.isEmpty()) continue

            val productDetailsResult = connection().queryProductDetails(productIds, type)
            checkResponse(productDetailsResult.billingResult, type, "query products")?.let { return it }
            val productDetailsList = productDetailsResult.productDetailsList
            val purchaseStorage = owner.store.purchaseStorage()
            val dbProductsInfo = withContext(
                (purchaseStorage.dependencies.dispatchers() as DefaultDispatchers).ioDispatcher,
                ProductDetailsStoreTask(purchaseStorage, productIds),
            )

            productIds.forEach { productId ->
                val (productInfo, purchase) = pairPurchaseWithDetails(
                    purchases = purchases,
                    dbProductsInfo = dbProductsInfo,
                    productDetailsList = productDetailsList,
                    type = type,
                    productId = productId,
                ) ?: return@forEach

                val result = owner.acknowledgePurchase(purchase, productInfo)
                // Only acknowledgement results other than NoResult are added to the returned
                // records.
                if (result != NoResult) {
                    records.add(PurchaseRecord(
                        BillingPurchase(
                            productId = productInfo.id,
                            transactionId = purchase.purchaseToken,
                            originalJson = purchase.originalJson,
                            signature = purchase.signature,
                        ),
                        productInfo,
                    ))
                }
            }
        }
        return BillingResponse(records)
    }

    private fun connection(): BillingConnection = owner.store.productDetailsSource()

    /**
     * Returns null for OK, so the caller continues, and otherwise a response that the caller
     * returns as fetch's result.
     */
    private suspend fun checkResponse(result: BillingResult, type: ProductType, query: String): BillingResponse? {
        val operation = "queryNonConfirmedPurchases"
        // Listed codes map to fixed results, and all other codes go to BillingErrorMapper with a
        // context such as "queryNonConfirmedPurchases, <type value>, query products".
        val error = when (result.responseCode) {
            BillingResponseCode.OK -> return null
            // A user cancellation is only logged and returned, without the shared error handling.
            BillingResponseCode.USER_CANCELED -> {
                val cancelled = UserCancelledError.instance
                Log.log(
                    owner.store.loggerProvider(),
                    "GoogleBilling",
                    operation,
                    "error=$cancelled operation=fetch non confirmed",
                )
                return BillingResponse(cancelled)
            }
            // Only NETWORK_ERROR becomes RetryableResult, while billing or service unavailability
            // maps to NetworkErrorResult.
            BillingResponseCode.NETWORK_ERROR -> RetryableResult
            BillingResponseCode.BILLING_UNAVAILABLE,
            BillingResponseCode.SERVICE_UNAVAILABLE,
                -> NetworkErrorResult
            BillingResponseCode.ITEM_ALREADY_OWNED -> AlreadyOwnedError.instance
            BillingResponseCode.ITEM_NOT_OWNED -> ItemUnavailable
            BillingResponseCode.SERVICE_DISCONNECTED -> GoogleDisconnectedError.instance
            else ->
                BillingErrorMapper.map(result, "$operation, ${type.value}, $query")
        }
        // Every case except OK and USER_CANCELED reaches the owner's shared error handling with
        // this operation name.
        return owner.handleError(error, operation, "fetch non confirmed")
    }

    companion object {
        /**
         * Returns null when no purchase lists the id, or when the details list is null or has no
         * entry for it.
         */
        fun pairPurchaseWithDetails(
            purchases: List<Purchase>,
            dbProductsInfo: List<DbProductInfo>,
            productDetailsList: List<ProductDetails>?,
            type: ProductType,
            productId: String,
        ) : Pair<PurchaseItem, Purchase>? {
            val purchase = purchases.find { purchase ->
                purchase.products.contains(productId)
            } ?: return null

            // Stored info is optional, and without it the mapper receives a null stored type.
            val dbInfo = dbProductsInfo.find { it.id == productId }

            val productInfo = productDetailsList
                ?.find { it.productId == productId }
                ?.let {
                    ProductDetailsMapper.toProductInfo(
                        it,
                        dbInfo?.type,
                        type
                    )
                } ?: return null

            return productInfo to purchase
        }
    }
}
