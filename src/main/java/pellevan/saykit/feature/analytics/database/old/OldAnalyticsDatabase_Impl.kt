/*
 * Fills in Room's hooks for the old database: no migrations, no type converters, an invalidation
 * tracker over the requests table, and a DAO made once on first use. Opening is handed to a
 * delegate in core, which reaches the tracker setup through the public bridge at the end. That
 * bridge casts its argument to SQLiteConnection and so throws for anything else.
 */
package pellevan.saykit.feature.analytics.database.old

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass
import pellevan.saykit.core.OldAnalyticsDatabaseOpenDelegate
import pellevan.saykit.core.OldEventsDaoImpl

/** Room's part of the old events database, written as Room writes it. */
class OldAnalyticsDatabase_Impl : OldAnalyticsDatabase() {
    /**
     * Made on the first oldEventsDao call and kept from then on.
     */
    private val _oldEventsDao: Lazy<OldEventsDao> = lazy { OldEventsDaoImpl(this) }

    override fun createOpenDelegate(): RoomOpenDelegate = OldAnalyticsDatabaseOpenDelegate(this)

    /**
     * Only the requests table is watched, and both maps are empty.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "requests")

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> =
        emptyList()

    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
        mapOf(OldEventsDao::class to emptyList())

    override fun oldEventsDao(): OldEventsDao = _oldEventsDao.value

    /**
     * The open delegate lives outside this class, where Room's protected tracker setup can't be
     * reached; it calls this instead.
     */
    fun internalInitInvalidationTracker(connection: Any) = internalInitInvalidationTracker(connection as SQLiteConnection)
}
