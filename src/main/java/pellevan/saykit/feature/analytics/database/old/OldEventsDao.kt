/*
 * A single read of the old events, capped by the given limit.
 */
package pellevan.saykit.feature.analytics.database.old

interface OldEventsDao {
    /** The newest [limit] events first. */
    suspend fun getAllEvents(limit: Int): List<OldEventEntity>
}
