package pellevan.saykit.core

/**
 * The cast throws if billingService() is not a GoogleBillingService.
 */
internal suspend fun BillingManager.syncBillingService(): Any? {
    return (services.billingService() as GoogleBillingService).sync()
}
