/*
 * Declares the queries over the events tables: inserts, carrying old events over, deletion by id,
 * newest-first reads with exclusions, lookup by id, and a count. EventsDaoImpl runs them.
 */
package pellevan.saykit.feature.analytics.database

import pellevan.saykit.core.EventParams

/**
 * The events table. Events carried over from the old database wait in a table of their own
 * until [insertOldEvents] moves them in.
 */
interface EventsDao {
    suspend fun insert(entity: EventEntity)

    /**
     * Default body that forwards to insert unchanged.
     */
    suspend fun insertEvent(entity: EventEntity) = insert(entity)

    /**
     * In EventsDaoImpl these rows go to OLD_EVENTS, not to EVENTS, until insertOldEvents moves
     * them.
     */
    suspend fun insertAll(events: List<EventParams>)

    /** Moves the carried-over events into the table and gives their number; [clean] empties theirs. */
    suspend fun insertOldEvents(clean: Boolean): Int

    suspend fun deleteEventsByIds(ids: List<Int>): Boolean

    /**
     * Newest first, at most count rows, skipping the given ids.
     */
    suspend fun getLatestEvents(count: Int, excludedIds: List<Int>): List<EventEntity>

    suspend fun getLatestEventIds(count: Int): List<Int>

    suspend fun getLatestEventIdsWithExclusions(count: Int, excludedIds: List<Int>): List<Int>

    /**
     * Null when no row has this id.
     */
    suspend fun getEventById(id: Int): EventEntity?

    suspend fun getEventsCount(): Int
}
