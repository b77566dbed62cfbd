/*
 * Declares the billing store as a clearable Room database that hands out three DAOs; a concrete
 * subclass supplies their instances.
 */
package pellevan.saykit.feature.purchase.data.db

import pellevan.saykit.core.ClearableRoomDatabase
import pellevan.saykit.feature.purchase.data.db.dao.FailedConfirmationDao
import pellevan.saykit.feature.purchase.data.db.dao.ProductInfoDao
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseValidationDao

internal abstract class BillingDatabase : ClearableRoomDatabase() {

    companion object {
        /**
         * Table names; the implementation repeats these literals for tracking and clearing, so
         * they must match.
         */
        const val TABLE_CONFIRMATION = "t1"
        const val TABLE_VALIDATION = "t2"
        const val TABLE_PRODUCT_INFO = "t3"
    }

    abstract fun failedConfirmationDao(): FailedConfirmationDao

    abstract fun validationDao(): PurchaseValidationDao

    abstract fun productInfoDao(): ProductInfoDao
}
