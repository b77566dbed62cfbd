package pellevan.saykit.core

class RequestLambda(private val owner: BillingManager, private val request: RetryRequest) {
    /**
     * Throws ClassCastException if the products API is not a GoogleBillingService.
     */
    suspend fun run() = (owner.services.getProductsApi() as GoogleBillingService).execute(request)
}
