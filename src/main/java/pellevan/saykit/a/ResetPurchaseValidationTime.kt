/*
 * Logs the call under the BillingStorage tag, then calls resetAllTime on the purchase-validation
 * DAO.
 */
package pellevan.saykit.a

import pellevan.saykit.core.Log
import pellevan.saykit.core.PurchaseStorage

internal suspend fun resetPurchaseValidationTime(storage: PurchaseStorage) {
    Log.d(storage.dependencies.logger, "BillingStorage", "resetPurchaseValidationTime", null)

    storage.dependencies.purchaseValidationDao.resetAllTime()
}
