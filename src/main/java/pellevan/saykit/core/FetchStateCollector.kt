/*
 * Runs the products API's restore-purchases call for the billing manager and returns its result
 * unchanged.
 */
package pellevan.saykit.core

import kotlinx.coroutines.CoroutineScope

class FetchStateCollector(private val owner: BillingManager) : suspend (CoroutineScope) -> Any? {
    override suspend operator fun invoke(scope: CoroutineScope): Any? {
        return owner.services.getProductsApi().restorePurchases()
    }
}
