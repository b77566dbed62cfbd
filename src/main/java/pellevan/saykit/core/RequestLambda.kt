/*
 * Runs the retry request through the products API and returns its result.
 */
package pellevan.saykit.core

class RequestLambda(private val owner: BillingManager, private val request: RetryRequest) {
    suspend fun run() = owner.services.getProductsApi().execute(request)
}
