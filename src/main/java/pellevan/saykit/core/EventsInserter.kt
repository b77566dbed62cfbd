/*
 * Writes a batch of analytics events to the analytics database through its events DAO in a single
 * insertAll call.
 */
package pellevan.saykit.core

internal class EventsInserter(
    private val owner: AnalyticsDatabaseMigrator,
    private val events: ArrayList<EventParams>,
) {
    suspend fun invoke() {
        owner.host.getAnalyticsDatabase().eventsDao().insertAll(events)
    }
}
