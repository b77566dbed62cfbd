/*
 * When the analytics database file exists, runs the migration block on a limited IO dispatcher.
 * Failures are logged and reported instead of propagating, while cancellation is rethrown.
 */
package pellevan.saykit.core

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext

internal class AnalyticsDatabaseMigrator(val host: MigrationHost):
    MigrationComponent, MigrationHost by host
{
    suspend fun migrateIfNeeded() {
        logger.debug("[AnalyticsDatabaseMigrator][migrateIfNeeded]")

        // The configured name plus ".db", e.g. "events" gives "events.db".
        val databaseName = "${databaseConfig.databaseName()}.db"
        val isExists = context.getDatabasePath(databaseName).exists()

        if (!isExists) return

        try {
            withContext(dispatchers.limitedIoDispatcher.value) {
                MigrateDatabaseBlock(this@AnalyticsDatabaseMigrator, databaseName).invoke()
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (e: Exception) {
            logger.error("[AnalyticsDatabaseMigrator][migrateIfNeeded]", e)
            errorReporter.crashlytics.recordException(e)
        }
    }
}
