/*
 * Declares reads and writes of failed confirmations keyed by purchase token: all rows, one row,
 * insert, delete and a full replace.
 */
package pellevan.saykit.feature.purchase.data.db.dao

import pellevan.saykit.feature.purchase.data.db.model.DbFailedConfirmation

/** Table t1: the purchases whose confirmation failed and is to be tried again. */
interface FailedConfirmationDao {
    suspend fun queryAll(): List<DbFailedConfirmation>

    /**
     * Null when no row has this token.
     */
    suspend fun get(token: String): DbFailedConfirmation?

    /** Replaces the row of the same token. */
    suspend fun insert(confirmation: DbFailedConfirmation)

    suspend fun delete(token: String)

    /** Leaves exactly [confirmations] in the table. */
    suspend fun replaceAll(confirmations: List<DbFailedConfirmation>)
}
