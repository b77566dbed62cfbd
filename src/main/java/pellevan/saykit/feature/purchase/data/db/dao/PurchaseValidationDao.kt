/*
 * Looks up, stores and ages validations keyed by purchase token.
 */
package pellevan.saykit.feature.purchase.data.db.dao

import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseValidation

/** Table t2: the last validation of each purchase token. */
interface PurchaseValidationDao {
    /**
     * Null when the token has no stored validation.
     */
    suspend fun get(token: String): DbPurchaseValidation?

    /** Replaces the row of the same token. */
    suspend fun insert(validation: DbPurchaseValidation)

    /** Makes every stored validation as old as can be, so none is reused. */
    suspend fun resetAllTime()
}
