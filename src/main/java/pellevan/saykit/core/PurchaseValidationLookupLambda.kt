/*
 * Logs the purchase token at debug level, then returns the purchase validation that the DAO holds
 * for that token.
 */
package pellevan.saykit.core

internal class PurchaseValidationLookupLambda(
    private val storage: PurchaseStorage,
    private val purchaseToken: String
) {
    suspend fun run(): Any? {
        Logger.debug(storage.context.logger, "BillingStorage", "getPurchaseValidation", "purchaseToken=$purchaseToken")
        return storage.context.purchaseValidationDao.get(purchaseToken)
    }
}
