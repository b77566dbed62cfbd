/*
 * Moves analytics events out of an older Room database into the current event store, then deletes
 * the older database file. The old database is opened by file path only to read a capped batch,
 * and it is closed before anything is inserted. Every carried-over event gets the same timestamp.
 */
package pellevan.saykit.core

import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.driver.AndroidSQLiteDriver
import pellevan.saykit.feature.analytics.database.old.OldAnalyticsDatabase_Impl
import pellevan.shared.platform.CurrentDuration

/**
 * Carries the events of the old database over and deletes it: they wait in the new database until
 * the analytics storage moves them in with its own.
 */
internal class MigrateDatabaseBlock(
    private val migrator: AnalyticsDatabaseMigrator,
    private val databaseName: String,
) {
    suspend operator fun invoke() {
        val context = migrator.context
        val old = Room.databaseBuilder(context.getDatabasePath(databaseName).path) { OldAnalyticsDatabase_Impl() }
            .setDriver(AndroidSQLiteDriver())
            .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
            .build()
        // The close in finally releases the file even when the read throws, before the exception
        // propagates.
        val events = try {
            old.oldEventsDao().getAllEvents(MAX_EVENTS)
        } finally {
            old.close()
        }
        migrator.logger.debug("[MigrateDatabaseBlock] events=${events.size}")
        // The old events carry no time of their own; they are kept oldest first.
        val now = CurrentDuration().value.inWholeMilliseconds
        // Events with a null body are dropped, and all the others share the single timestamp taken
        // above.
        val params = events.asReversed().mapNotNull { event -> event.body?.let { EventParams(it, now) } }
        EventsInserter(migrator, ArrayList(params)).invoke()
        // The file is deleted only after insertion returns, so a failing insert leaves the old
        // database in place for another attempt.
        context.deleteDatabase(databaseName)
    }

    private companion object {
        /**
         * At most this many events are read, and anything past it is not carried over before the
         * file is deleted.
         */
        const val MAX_EVENTS = 10000
    }
}
