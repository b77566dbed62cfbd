/*
 * Declares the sender's view of stored events: read a batch, remove handled ids and count what
 * remains, all as suspending calls.
 */
package pellevan.saykit.core

import pellevan.saykit.feature.analytics.database.EventEntity

/** The stored events, as the sender reads and removes them. */
interface EventRepository {
    /** Up to [batchSize] events, leaving out the ids that could not be removed before. */
    suspend fun getEvents(pendingIds: List<Int>, batchSize: Int): List<EventEntity>

    suspend fun removeEvents(handledIds: List<Int>): Boolean

    suspend fun getEventsCount(): Int
}
