/*
 * Runs the event queries on Room's connections: writes are read-write and inside a transaction,
 * and reads are read-only and outside one. New events go to EVENTS through one insert adapter.
 * Carried-over events go to OLD_EVENTS through another and reach EVENTS only when insertOldEvents
 * copies them over in their original order. All reads return the newest rows first, by descending
 * id.
 */
package pellevan.saykit.feature.analytics.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.execSQL
import pellevan.saykit.core.EventDeleteAdapter
import pellevan.saykit.core.EventParams

/** The events queries, written as Room writes them. */
internal class EventsDaoImpl(private val db: RoomDatabase) : EventsDao {
    private val insertAdapter = object : EntityInsertAdapter<EventEntity>() {
        // nullif turns an id of 0 into NULL, so a new entity (id 0 by default) gets the next
        // autoincrement id, while any other id is stored as given.
        override fun createQuery() = "INSERT INTO `EVENTS` (`id`,`payload`,`currentTime`) VALUES (nullif(?, 0),?,?)"

        override fun bind(statement: SQLiteStatement, entity: EventEntity) {
            statement.bindLong(1, entity.id.toLong())
            statement.bindBlob(2, entity.payload)
            statement.bindLong(3, entity.currentTime)
        }
    }

    private val oldInsertAdapter = object : EntityInsertAdapter<EventParams>() {
        // There is no id column here, so every carried-over row gets a fresh id in OLD_EVENTS.
        override fun createQuery() = "INSERT INTO `OLD_EVENTS` (`payload`,`currentTime`) VALUES (?,?)"

        override fun bind(statement: SQLiteStatement, entity: EventParams) {
            statement.bindBlob(1, entity.payload)
            statement.bindLong(2, entity.currentTime)
        }
    }

    private val deleteAdapter = EventDeleteAdapter()

    override suspend fun insert(entity: EventEntity) =
        performSuspending(db, false, true) { insertAdapter.insert(it, entity) }

    override suspend fun insertAll(events: List<EventParams>) =
        performSuspending(db, false, true) { oldInsertAdapter.insert(it, events) }

    /**
     * The copy, the count and the delete run in one transaction, so the moved rows and the emptied
     * table commit together. Copying by ascending old id keeps the old order: three old rows get
     * three new ids in the same order, and 3 is returned.
     */
    override suspend fun insertOldEvents(clean: Boolean): Int = performSuspending(db, false, true) { connection ->
        connection.execSQL("INSERT INTO `EVENTS` (`payload`,`currentTime`) SELECT `payload`, `currentTime` FROM `OLD_EVENTS` ORDER BY `id`")
        // changes() counts the rows of the most recent INSERT, UPDATE or DELETE, so it has to be
        // read before the DELETE below.
        val moved = connection.prepare("SELECT changes()").use { it.step(); it.getLong(0).toInt() }
        if (clean) connection.execSQL("DELETE FROM `OLD_EVENTS`")
        moved
    }

    override suspend fun deleteEventsByIds(ids: List<Int>): Boolean = performSuspending(db, false, true) { connection ->
        ids.forEach { deleteAdapter.handle(connection, EventEntity(id = it, payload = ByteArray(0), currentTime = 0)) }
        true
    }

    /**
     * The exclusion placeholders come first and the limit last: for excluded ids 4 and 7 and a
     * count of 10, the query reads NOT IN (?,?) … LIMIT ? and binds 4 and 7, then 10 at index 3.
     */
    override suspend fun getLatestEvents(count: Int, excludedIds: List<Int>): List<EventEntity> =
        performSuspending(db, true, false) { connection ->
            connection.prepare("SELECT * FROM `EVENTS` WHERE `id` NOT IN (${placeholders(excludedIds)}) ORDER BY `id` DESC LIMIT ?").use { statement ->
                excludedIds.forEachIndexed { i, id -> statement.bindLong(i + 1, id.toLong()) }
                statement.bindLong(excludedIds.size + 1, count.toLong())
                buildList { while (statement.step()) add(read(statement)) }
            }
        }

    override suspend fun getLatestEventIds(count: Int): List<Int> = getLatestEventIdsWithExclusions(count, emptyList())

    override suspend fun getLatestEventIdsWithExclusions(count: Int, excludedIds: List<Int>): List<Int> =
        performSuspending(db, true, false) { connection ->
            connection.prepare("SELECT `id` FROM `EVENTS` WHERE `id` NOT IN (${placeholders(excludedIds)}) ORDER BY `id` DESC LIMIT ?").use { statement ->
                excludedIds.forEachIndexed { i, id -> statement.bindLong(i + 1, id.toLong()) }
                statement.bindLong(excludedIds.size + 1, count.toLong())
                buildList { while (statement.step()) add(statement.getLong(0).toInt()) }
            }
        }

    override suspend fun getEventById(id: Int): EventEntity? = performSuspending(db, true, false) { connection ->
        connection.prepare("SELECT * FROM `EVENTS` WHERE `id` = ?").use { statement ->
            statement.bindLong(1, id.toLong())
            if (statement.step()) read(statement) else null
        }
    }

    override suspend fun getEventsCount(): Int = performSuspending(db, true, false) { connection ->
        connection.prepare("SELECT COUNT(*) FROM `EVENTS`").use { it.step(); it.getLong(0).toInt() }
    }

    private fun placeholders(ids: List<Int>) = ids.joinToString(",") { "?" }

    /**
     * Columns are found by name, so the order in which SELECT * returns them does not matter; a
     * missing column throws.
     */
    private fun read(statement: SQLiteStatement) = EventEntity(
        id = statement.getLong(getColumnIndexOrThrow(statement, "id")).toInt(),
        payload = statement.getBlob(getColumnIndexOrThrow(statement, "payload")),
        currentTime = statement.getLong(getColumnIndexOrThrow(statement, "currentTime")),
    )
}
