/*
 * Gives the SDK's Room databases a blocking way to empty tables; subclasses implement
 * clearAllTables and can build it on performClear.
 */
package pellevan.saykit.core

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.execSQL
import kotlinx.coroutines.runBlocking

/**
 * A Room database that can be emptied table by table. Room's JVM runtime has no clearAllTables,
 * so this gives the databases of the SDK the one they call.
 */
abstract class ClearableRoomDatabase : RoomDatabase() {
    abstract fun clearAllTables()

    /** Deletes every row of [tableNames] in one transaction, and waits for it. */
    protected fun performClear(hasForeignKeys: Boolean, vararg tableNames: String) = runBlocking {
        performSuspending(this@ClearableRoomDatabase, false, true) { connection ->
            if (hasForeignKeys) connection.execSQL("PRAGMA defer_foreign_keys = TRUE")
            tableNames.forEach { connection.execSQL("DELETE FROM `$it`") }
        }
    }
}
