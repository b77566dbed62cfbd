/*
 * When invoked, stores the id and type of each product through the purchase storage's product info
 * DAO, logging the input first.
 */
package pellevan.saykit.core

import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo

internal class SaveProductInfoLambda(
    private val repository: PurchaseStorage,
    private val products: List<BillingProduct>,
) {

    suspend operator fun invoke() {
        val TAG = "saveProductInfoList"
        logMethod(repository.dependencies.logger, "BillingStorage", TAG, "input=$products")

        // Products without a known type are not stored.
        val entities = products.mapNotNull {
            // A null type makes the lambda return null, so mapNotNull drops that product. For
            // example, three products with one untyped give two rows.
            val type = it.type ?: return@mapNotNull null
            DbProductInfo(
                id = it.id,
                type = type,
            )
        }

        // When the input is empty or every product is untyped, the DAO is not called.
        if (entities.isNotEmpty()) {
            repository.dependencies.productInfoDao.insert(products = entities)
        }
    }
}
