/*
 * Keeps the billing database. PurchaseStorage is the entry the billing parts call, the DAO classes
 * run SQL over Room connections, and the open delegate creates and checks the three tables. Every
 * failed-confirmation write made through PurchaseStorage goes through write, which rereads all of
 * t1 afterwards, so purchases follows the table. Confirm types are stored by code and validation
 * results by enum ordinal, so both enums' codes and order are part of the stored format. The small
 * function classes wrap single storage calls as suspend blocks that ignore the scope they get.
 */
package pellevan.saykit.core

import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.execSQL
import kotlin.coroutines.Continuation
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import pellevan.saykit.a.resetPurchaseValidationTime
import pellevan.saykit.feature.purchase.data.db.BillingDatabase_Impl
import pellevan.saykit.feature.purchase.data.db.dao.FailedConfirmationDao
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseValidationDao
import pellevan.saykit.feature.purchase.data.db.model.DbFailedConfirmation
import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseValidation

/**
 * The billing database's reads and writes: validations (t2), failed confirmations (t1) and the
 * product types (t3). [purchases] holds the failed confirmations after each write.
 */
class PurchaseStorage(val dependencies: PurchaseDeps) {
    val services: PurchaseDeps get() = dependencies
    val context: PurchaseDeps get() = dependencies
    /**
     * Builds a new holder on every read; the cast throws ClassCastException if the dispatchers are
     * not AppDispatchers.
     */
    val holder: DispatchersHolder get() = DispatchersHolder(dependencies.dispatchers() as AppDispatchers)

    /**
     * Null until the first refresh, so readers can tell "not read yet" from an empty t1.
     */
    val purchases = MutableStateFlow<List<DbFailedConfirmation>?>(null)

    suspend fun findPurchaseValidation(token: String) = PurchaseValidationLookupLambda(this, token).run() as DbPurchaseValidation?

    @Suppress("UNCHECKED_CAST")
    suspend fun insertPurchaseValidation(validation: DbPurchaseValidation) =
        coroutineScope(InsertPurchaseValidationLambda(this, validation, null) as suspend CoroutineScope.() -> Unit)

    suspend fun resetValidationTimes() = resetPurchaseValidationTime(this)

    suspend fun getFailedConfirmations() = FailedConfirmationsLoader(this).run()

    /**
     * Goes through write, so purchases is refreshed once the insert has run.
     */
    suspend fun addFailedConfirmation(confirmation: DbFailedConfirmation) = write { it.insert(confirmation) }

    /**
     * Replaces the whole of t1 in one DAO call, then refreshes purchases.
     */
    suspend fun saveFailedConfirmations(confirmations: List<DbFailedConfirmation>) = write { it.replaceAll(confirmations) }

    /**
     * The type is only logged; the row is deleted by token alone.
     */
    suspend fun completePurchase(token: String, type: ConfirmType) {
        Log.log(dependencies.logger, "BillingStorage", "completePurchase", "token=$token type=${type.value}")
        write { it.delete(token) }
    }

    /** Reads t1 into [purchases]; the start does it once, each write after it. */
    suspend fun refresh() {
        // Rereads the whole of t1, so the flow gets the full list rather than a change.
        purchases.value = dependencies.dao.queryAll()
    }

    /**
     * The refresh comes after the block, so if the block throws, purchases keeps its old list.
     */
    private suspend fun write(block: suspend (FailedConfirmationDao) -> Unit) {
        block(dependencies.dao)
        refresh()
    }

    /** Keeps the confirm type of each product (t3), where the confirmation reads it back. */
    suspend fun save(products: List<BillingProduct>) = SaveProductInfoLambda(this, products)()
}

internal class FailedConfirmationQuery(private val storage: PurchaseStorage, private val token: String) :
    suspend (CoroutineScope) -> DbFailedConfirmation? {
    override suspend fun invoke(scope: CoroutineScope) = storage.dependencies.dao.get(token)
}

internal class ProductDetailsStoreTask(private val storage: PurchaseStorage, private val ids: List<String>) :
    suspend (CoroutineScope) -> List<DbProductInfo> {
    override suspend fun invoke(scope: CoroutineScope) = storage.dependencies.productInfoDao.query(ids)
}

// The retry passes each of these a completion as a compiled block takes one; run as blocks they
// need none.
internal class LoadFailedConfirmations(private val store: PurchaseStorage, @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?) :
    suspend (CoroutineScope) -> List<DbFailedConfirmation> {
    override suspend fun invoke(scope: CoroutineScope) = store.getFailedConfirmations()
}

internal class SaveFailedConfirmations(
    private val store: PurchaseStorage,
    private val confirmations: List<DbFailedConfirmation>,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = store.saveFailedConfirmations(confirmations)
}

internal class CompletePurchase(
    private val store: PurchaseStorage,
    private val token: String,
    private val type: ConfirmType,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = store.completePurchase(token, type)
}

/** Reads t3's c2 back into the confirm type ProductInfoInsertAdapter wrote its code of. */
class BillingProductTypeConverter {
    companion object {
        /**
         * Null in gives null out, and a code no entry has also gives null; for example, 1 gives
         * NonConsumable and 7 gives null.
         */
        @JvmStatic
        fun fromInt(code: Int?): ConfirmType? = code?.let { ConfirmType.entries.firstOrNull { type -> type.code == it } }
    }
}

internal class FailedConfirmationDaoImpl(private val db: BillingDatabase_Impl) : FailedConfirmationDao {
    /**
     * Reads run read-only and outside a transaction (true, false). The writes below pass false and
     * true, which runs them read-write inside one.
     */
    override suspend fun queryAll() = performSuspending(db, true, false) { connection ->
        connection.prepare("SELECT * FROM `t1`").use { statement -> buildList { while (statement.step()) add(read(statement)) } }
    }

    override suspend fun get(token: String) = performSuspending(db, true, false) { connection ->
        connection.prepare("SELECT * FROM `t1` WHERE `c1` = ?").use { statement ->
            statement.bindText(1, token)
            // At most one row can match, since c1 is t1's primary key; no row gives null.
            if (statement.step()) read(statement) else null
        }
    }

    override suspend fun insert(confirmation: DbFailedConfirmation) = performSuspending(db, false, true) { insert(it, confirmation) }

    /**
     * Deleting a token that has no row is not an error; the step simply changes nothing.
     */
    override suspend fun delete(token: String) = performSuspending(db, false, true) { connection ->
        connection.prepare("DELETE FROM `t1` WHERE `c1` = ?").use { it.bindText(1, token); it.step() }
        Unit
    }

    /**
     * The delete and all the inserts share one transaction, so the replacement commits as a whole;
     * an empty list leaves t1 empty.
     */
    override suspend fun replaceAll(confirmations: List<DbFailedConfirmation>) = performSuspending(db, false, true) { connection ->
        connection.execSQL("DELETE FROM `t1`")
        confirmations.forEach { insert(connection, it) }
    }

    private fun insert(connection: SQLiteConnection, confirmation: DbFailedConfirmation) {
        // INSERT OR REPLACE keeps one row per token, so a token already stored gets its new type.
        connection.prepare("INSERT OR REPLACE INTO `t1` (`c1`,`c2`) VALUES (?,?)").use {
            it.bindText(1, confirmation.purchaseToken)
            // The type is stored by its code. Every ConfirmType shown has a code, so checkNotNull
            // passes for all of them.
            it.bindLong(2, checkNotNull(confirmation.productType.code).toLong())
            it.step()
        }
    }

    /**
     * Columns are read by position, 0 being the token and 1 the type code; a code that no
     * ConfirmType has throws IllegalStateException.
     */
    private fun read(statement: SQLiteStatement) = DbFailedConfirmation(
        statement.getText(0),
        checkNotNull(BillingProductTypeConverter.fromInt(statement.getLong(1).toInt())),
    )
}

internal class PurchaseValidationDaoImpl(private val db: BillingDatabase_Impl) : PurchaseValidationDao {
    override suspend fun get(token: String) = performSuspending(db, true, false) { connection ->
        connection.prepare("SELECT * FROM `t2` WHERE `c1` = ?").use { statement ->
            statement.bindText(1, token)
            // No row returns null from the use block, which closes the statement in either case.
            if (!statement.step()) return@use null
            // c2 holds the ValidationResult's ordinal, so reordering that enum changes what stored
            // rows read as. c3 may be NULL and reads as null, 0 as false and anything else as
            // true; c4 is in milliseconds.
            DbPurchaseValidation(
                purchaseToken = statement.getText(0),
                lastResult = ValidationResult.entries[statement.getLong(1).toInt()],
                isValidLastKnown = if (statement.isNull(2)) null else statement.getLong(2) != 0L,
                timestamp = statement.getLong(3).milliseconds,
            )
        }
    }

    override suspend fun insert(validation: DbPurchaseValidation) = performSuspending(db, false, true) { connection ->
        connection.prepare("INSERT OR REPLACE INTO `t2` (`c1`,`c2`,`c3`,`c4`) VALUES (?,?,?,?)").use {
            it.bindText(1, validation.purchaseToken)
            it.bindLong(2, validation.lastResult.ordinal.toLong())
            // A null verdict binds SQL NULL rather than 0, so it reads back as null.
            validation.isValidLastKnown?.let { valid -> it.bindLong(3, if (valid) 1 else 0) } ?: it.bindNull(3)
            it.bindLong(4, validation.timestamp.inWholeMilliseconds)
            it.step()
        }
        Unit
    }

    /**
     * Sets c4 to 0 on every row, which get reads back as a zero Duration; tokens and verdicts are
     * kept.
     */
    override suspend fun resetAllTime() = performSuspending(db, false, true) { it.execSQL("UPDATE `t2` SET `c4` = 0") }
}

/** Room's open hooks for the billing database, version 1: t1, t2 and t3. */
internal class BillingDatabaseOpenDelegate(private val database: BillingDatabase_Impl) :
    RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
    /**
     * Builds each CREATE TABLE from TABLES; t1, for example, gives `c1` TEXT NOT NULL,`c2` INTEGER
     * NOT NULL with PRIMARY KEY(`c1`). IF NOT EXISTS leaves existing tables untouched.
     */
    override fun createAllTables(connection: SQLiteConnection) {
        TABLES.forEach { (table, columns) ->
            val definitions = columns.joinToString(",") { "`${it.name}` ${it.type}${if (it.notNull) " NOT NULL" else ""}" }
            connection.execSQL("CREATE TABLE IF NOT EXISTS `$table` ($definitions, PRIMARY KEY(`c1`))")
        }
        // Room keeps the identity hash in room_master_table, in row 42, and compares it with the
        // delegate's hash when it opens the database.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
    }

    override fun dropAllTables(connection: SQLiteConnection) = TABLES.keys.forEach { connection.execSQL("DROP TABLE IF EXISTS `$it`") }

    override fun onCreate(connection: SQLiteConnection) = Unit

    /**
     * Hands the connection to the database so that its invalidation tracker is set up on each
     * open.
     */
    override fun onOpen(connection: SQLiteConnection) = database.internalInitInvalidationTracker(connection as Any)

    override fun onPreMigrate(connection: SQLiteConnection) = dropFtsSyncTriggers(connection)

    override fun onPostMigrate(connection: SQLiteConnection) = Unit

    /**
     * Compares each table's columns with what the connection reports, expecting no foreign keys or
     * indices. The first mismatch fails with both descriptions and names the table.
     */
    override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        TABLES.forEach { (table, columns) ->
            val expected = TableInfo(table, columns.associateBy { it.name }, emptySet(), emptySet())
            val found = TableInfo.read(connection, table)
            if (expected != found) return ValidationResult(false, "$table.\n Expected:\n$expected\n Found:\n$found")
        }
        return ValidationResult(true, null)
    }

    private companion object {
        /**
         * Given to Room as both the identity hash and the legacy hash, and written into
         * room_master_table.
         */
        const val IDENTITY_HASH = "9a4e2c71b0d35f86e1c47a92d3b05e68"

        fun column(name: String, type: String, notNull: Boolean, primaryKey: Int = 0) =
            TableInfo.Column(name, type, notNull, primaryKey, null, TableInfo.CREATED_FROM_ENTITY)

        // c1 is each table's key: the purchase token (t1, t2) or the product id (t3).
        val TABLES = mapOf(
            "t1" to listOf(column("c1", "TEXT", true, 1), column("c2", "INTEGER", true)),
            "t2" to listOf(
                column("c1", "TEXT", true, 1),
                column("c2", "INTEGER", true),
                column("c3", "INTEGER", false),
                column("c4", "INTEGER", true),
            ),
            "t3" to listOf(column("c1", "TEXT", true, 1), column("c2", "INTEGER", false)),
        )
    }
}
