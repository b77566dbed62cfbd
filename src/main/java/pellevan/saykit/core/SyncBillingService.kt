/*
 * Runs the billing service's sync for a billing manager and returns whatever the sync gives.
 */
package pellevan.saykit.core

internal suspend fun BillingManager.syncBillingService(): Any? {
    return services.billingService().sync()
}
