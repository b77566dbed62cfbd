/*
 * Names the two events tables and declares their DAO; AnalyticsDatabase_Impl builds both.
 */
package pellevan.saykit.feature.analytics.database

import pellevan.saykit.core.ClearableRoomDatabase

internal abstract class AnalyticsDatabase : ClearableRoomDatabase() {
    companion object {
        const val TABLE_EVENTS = "EVENTS"
        const val TABLE_OLD_EVENTS = "OLD_EVENTS"
    }

    abstract fun eventsDao(): EventsDao
}
