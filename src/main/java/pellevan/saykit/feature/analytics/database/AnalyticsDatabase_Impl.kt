/*
 * Builds the version 1 schema: EVENTS and OLD_EVENTS with identical columns, plus Room's master
 * table holding the identity hash. On open it starts the invalidation tracker over both tables,
 * and before a migration it drops full-text sync triggers. On validation it checks each table's
 * columns against the expected ones.
 */
package pellevan.saykit.feature.analytics.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/** Room's part of the events database, written as Room writes it. */
internal class AnalyticsDatabase_Impl : AnalyticsDatabase() {
    /**
     * One DAO for the database's whole lifetime, made on the first call to eventsDao.
     */
    private val _eventsDao: Lazy<EventsDao> = lazy { EventsDaoImpl(this) }

    override fun createOpenDelegate(): RoomOpenDelegate = OpenDelegate()

    /**
     * Both maps are empty: no table shadows another and no view is watched.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, mutableMapOf(), mutableMapOf(), TABLE_EVENTS, TABLE_OLD_EVENTS)

    /**
     * The false tells Room that the schema has no foreign keys.
     */
    override fun clearAllTables() = performClear(false, TABLE_EVENTS, TABLE_OLD_EVENTS)

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> =
        emptyList()

    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
        mapOf(EventsDao::class to emptyList())

    override fun eventsDao(): EventsDao = _eventsDao.value

    /**
     * Schema version 1; the same hash is given as both the current identity and the legacy
     * identity.
     */
    private inner class OpenDelegate : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
        override fun createAllTables(connection: SQLiteConnection) {
            for (table in listOf(TABLE_EVENTS, TABLE_OLD_EVENTS)) {
                // One statement serves both tables, so their columns stay alike. IF NOT EXISTS
                // leaves an existing table and its rows untouched, and AUTOINCREMENT never reuses
                // the id of a deleted row.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `$table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `payload` BLOB NOT NULL, `currentTime` INTEGER NOT NULL)")
            }
            connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            // INSERT OR REPLACE on the fixed id 42 keeps exactly one hash row, however often the
            // tables are created.
            connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
        }

        override fun dropAllTables(connection: SQLiteConnection) {
            connection.execSQL("DROP TABLE IF EXISTS `$TABLE_EVENTS`")
            connection.execSQL("DROP TABLE IF EXISTS `$TABLE_OLD_EVENTS`")
        }

        override fun onCreate(connection: SQLiteConnection) = Unit

        override fun onOpen(connection: SQLiteConnection) = internalInitInvalidationTracker(connection)

        override fun onPreMigrate(connection: SQLiteConnection) = dropFtsSyncTriggers(connection)

        override fun onPostMigrate(connection: SQLiteConnection) = Unit

        /**
         * Reads each table's actual columns and compares them with the expected set; the first
         * mismatch fails with both descriptions in the message, and any table after it is not
         * checked.
         */
        override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
            for (table in listOf(TABLE_EVENTS, TABLE_OLD_EVENTS)) {
                // Column arguments: name, SQL type, not null, position in the primary key (1 for
                // id, 0 for the others), and no default; there are no foreign keys and no indices.
                val expected = TableInfo(
                    table,
                    mapOf(
                        "id" to TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY),
                        "payload" to TableInfo.Column("payload", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                        "currentTime" to TableInfo.Column("currentTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                    ),
                    emptySet(),
                    emptySet(),
                )
                val found = TableInfo.read(connection, table)
                if (expected != found) return ValidationResult(false, "$table.\n Expected:\n$expected\n Found:\n$found")
            }
            return ValidationResult(true, null)
        }
    }

    private companion object {
        const val IDENTITY_HASH = "5f0c6d3b2a1e4f7c9d8b0a6e3c2f1d4b"
    }
}
