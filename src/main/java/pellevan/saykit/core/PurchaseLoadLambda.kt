/*
 * Builds one list of purchases from two sources. Owned, non-confirmed pairs already carry their
 * product data. Unconsumed purchases first need a product lookup as consumables. The result
 * carries every item found along with at most one error.
 */
package pellevan.saykit.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Queries owned products and unconsumed purchases in parallel and merges them into one [ProductsResult].
 */
internal class PurchaseLoadLambda(private val owner: BillingManager) {
    /**
     * Both queries start before either one is awaited, so they run at the same time inside the
     * caller's scope. The order of the awaits does not change the result.
     */
    suspend operator fun invoke(scope: CoroutineScope): ProductsResult {
        return with(scope) {
            val ownedApiDeferred = async(block = NonConfirmedProductsQuery(this@PurchaseLoadLambda.owner))
            val unconsumedDeferred = async(block = UnconsumedPurchasesQuery(this@PurchaseLoadLambda.owner))

            val ownedApiResult = ownedApiDeferred.await()
            val unconsumedResult = unconsumedDeferred.await()

            // A null value from the first query counts as no items. Product fields come from
            // pair.product and transaction fields from pair.purchase.
            val ownedPurchaseInfos = ownedApiResult.value?.map { pair ->
                PurchaseInfo(
                    storeProductId = pair.product.id,
                    confirmType = pair.product.type,
                    name = pair.product.name,
                    description = pair.product.description,
                    transactionId = pair.purchase.transactionId,
                    originalJson = pair.purchase.originalJson,
                    signature = pair.purchase.signature
                )
            } ?: emptyList()

            val unconsumed = unconsumedResult.value ?: emptyList()
            
            // Product details are fetched only for unconsumed purchases; purchases without details are skipped.
            val consumablePurchaseInfos = if (unconsumed.isNotEmpty()) {
                // Every unconsumed purchase is looked up as a Consumable product by its productId.
                val consumableProducts = unconsumed.map { Product(it.productId, ConfirmType.Consumable) }
                // This fetch runs only after both parallel requests have finished.
                val fetchedConsumables = this@PurchaseLoadLambda.owner.context.productsApi.fetchProducts(consumableProducts).value as? List<PurchaseItem> ?: emptyList()
                
                // Keeps the order of unconsumed. For example, three unconsumed purchases with only
                // two matching ids returned give two entries. Duplicate ids all match the first
                // fetched item with that id.
                unconsumed.mapNotNull { billingPurchase ->
                    val fetchedProduct = fetchedConsumables.find { it.id == billingPurchase.productId } ?: return@mapNotNull null
                    PurchaseInfo(
                        storeProductId = fetchedProduct.id,
                        confirmType = ConfirmType.Consumable,
                        name = fetchedProduct.name,
                        description = fetchedProduct.description,
                        transactionId = billingPurchase.transactionId,
                        originalJson = billingPurchase.originalJson,
                        signature = billingPurchase.signature
                    )
                }
            } else emptyList()

            // The owned query's error wins. The unconsumed query's error appears only when the
            // first query reported none.
            val finalError = (ownedApiResult.error ?: unconsumedResult.error)

            // Owned items come first, then consumables. The list can be non-empty even when an
            // error is set.
            ProductsResult(
                value = ownedPurchaseInfos + consumablePurchaseInfos,
                error = finalError
            )
        }
    }
}
