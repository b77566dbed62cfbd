/*
 * A Room database that declares one DAO; OldAnalyticsDatabase_Impl provides the DAO and the open
 * handling.
 */
package pellevan.saykit.feature.analytics.database.old

import androidx.room.RoomDatabase

/** The events database of the SDK before this one, read once to carry its events over. */
abstract class OldAnalyticsDatabase : RoomDatabase() {
    abstract fun oldEventsDao(): OldEventsDao
}
