/*
 * Fetches store details for the requested products, one query per product type, and returns them
 * in a BillingResponse. Each product is grouped by the type that ProductTypeMapper gives its kind.
 * Any response other than OK ends the whole fetch at once, and nothing is saved. Only when every
 * queried type succeeds are the ids and the details written to the id and product stores.
 */
package pellevan.saykit.core

import com.android.billingclient.api.BillingClient

internal class BillingProductsFetcher(private val service: GoogleBillingService, private val requested: List<Product>) {

    suspend operator fun invoke(): BillingResponse {
        val tag = "fetchProducts"
        val operation = "fetch"
        Log.log(service.dependencies.logger(), "GoogleBilling", tag, "products count=${requested.size}")

        // An empty request fails before any store query is made.
        if (requested.isEmpty()) {
            return service.handleError(UnknownBillingError("Empty product ids"), tag, operation)
        }

        val products = mutableListOf<ProductInfo>()

        // Products are queried separately for every product type.
        for (type in ProductType.entries) {
            // For example, a subscription A and an in-app item B give two queries, one with A and
            // one with B; a type with no requested ids is skipped.
            val ids = requested.filter { matchesType(type, it) }.map(::productId)
            if (ids.isEmpty()) continue

            val result = service.dependencies.productDetailsQuery().queryProductDetails(ids, type)
            when (result.billingResult.responseCode) {
                // Cancellation is logged and returned directly, without going through handleError.
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    val error = UserCancelledError.instance
                    Log.log(service.dependencies.logger(), "GoogleBilling", tag, "error=$error operation=$operation")
                    return BillingResponse(error)
                }
                BillingClient.BillingResponseCode.NETWORK_ERROR -> {
                    return service.handleError(RetryableResult, tag, operation)
                }
                // Billing unavailable and service unavailable both report the same network error
                // result.
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                    return service.handleError(NetworkErrorResult, tag, operation)
                }
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                    return service.handleError(NetworkErrorResult, tag, operation)
                }
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    return service.handleError(AlreadyOwnedError.instance, tag, operation)
                }
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                    return service.handleError(ItemUnavailable, tag, operation)
                }
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                    return service.handleError(GoogleDisconnectedError.instance, tag, operation)
                }
                BillingClient.BillingResponseCode.OK -> {
                    // A detail whose productId matches no requested id is dropped. A null list
                    // adds nothing, and the loop goes on to the next type.
                    result.productDetailsList?.mapNotNull {
                        val product = requested.find { product -> product.id == it.productId }
                        product?.let { found -> ProductDetailsMapper.toProductInfo(it, found.kind, ProductTypeMapper.toProductType(found.kind)) }
                    }?.let(products::addAll)
                }
                else -> {
                    // Any code not listed here is turned into an error by BillingErrorMapper,
                    // tagged with the product type.
                    return service.handleError(
                        BillingErrorMapper.map(result.billingResult, "$tag, ${type.value}, query products"),
                        tag,
                        operation
                    )
                }
            }
        }

        // Reached only after every queried type answered OK, so results from earlier types are
        // never saved alone.
        service.dependencies.productIdStore().save(products.map(ProductInfo::id))

        service.dependencies.productStore().save(products)
        return BillingResponse(products)
    }

    private companion object {
        fun productId(product: Product): String = product.id
        /**
         * Compares types through the same mapper used when building each ProductInfo.
         */
        fun matchesType(type: ProductType, product: Product): Boolean = ProductTypeMapper.toProductType(product.kind) == type
    }
}
