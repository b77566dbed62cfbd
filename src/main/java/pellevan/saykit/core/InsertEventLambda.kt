/*
 * Each run inserts the one held analytics event entity through the storage's events DAO.
 */
package pellevan.saykit.core

import pellevan.saykit.feature.analytics.database.EventEntity

internal class InsertEventLambda(
    private val storage: AnalyticsStorage,
    private val entity: EventEntity
) {
    suspend fun run() {
        storage.eventsDao.insertEvent(entity)
    }
}
