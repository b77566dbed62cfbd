/*
 * Keeps analytics event payloads in a local database through an events DAO, and holds payloads in
 * a queue until initialize has run the migrator and copied old events. addEvent turns a payload
 * into bytes and inserts it with the current time. getEvents reads a batch and, if that read
 * throws, falls back to fetchEventsIndividually. removeEvents deletes handled ids. Failures are
 * logged and sent to the crash reporter, and logError also tracks them as an sk_exception event.
 */
package pellevan.saykit.core

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

import pellevan.saykit.feature.analytics.database.EventEntity
import pellevan.saykit.feature.analytics.database.EventsDao
import pellevan.shared.util.throwIfCancel

/**
 * Members of AnalyticsServices resolve through the SdkContext delegate, including logger,
 * serializer, dispatchers, clock and crashReporter.
 */
internal class AnalyticsStorage(
    val services: SdkContext,
) : EventRepository, AnalyticsServices by services {

    /**
     * This is set only after migration and the old-event copy have finished, and addEvent reads it
     * to choose between queuing a payload and writing it.
     */
    private val initialized = AtomicBoolean(false)

    // Events added before initialization are kept here and written once the storage is ready.
    private val pendingEvents = ConcurrentLinkedQueue<String>()

    /**
     * Taken from the database once, when the object is built.
     */
    val eventsDao: EventsDao = services.database
        .eventsDao()

    suspend fun addEvent(payload: String) {
        logger.log("[AnalyticsStorage][addEvent] payload=$payload]")

        // Before initialization a payload is only queued, and no serialization happens until it is
        // replayed.
        if (!initialized.get()) {
            pendingEvents.add(payload)
            return
        }

        val jsonBytes = serializer.toBytes(payload)
        // If the serializer returns null, no entity is built, and the event is dropped with a
        // warning rather than queued.
        val entity = jsonBytes?.let {
            EventEntity(
                payload = it,
                currentTime = currentDuration.value.inWholeMilliseconds
            )
        }

        if (entity == null) {
            logger.warning("[AnalyticsStorage][addEvent] Can't create entity for event=$payload")
            return
        }

        withContext(dispatchers.io) {
            eventsDao.insert(entity)
        }
    }

    /**
     * Reports a failure three ways: to the logger, as an sk_exception event carrying the message
     * and the cause's message, and to the crash reporter's log and recorded exceptions.
     */
    fun logError(message: String, cause: Throwable) {
        logger.error(message, cause)

        clock.track(
            "sk_exception",
            extra = message,
            extra2 = cause.message,
        )
        crashReporter.crashlytics.log(message)
        crashReporter.crashlytics.recordException(cause)
    }

    suspend fun initialize() {
        logger.log("[AnalyticsStorage][init]")

        // A call made after a completed initialization returns at once.
        if (initialized.get()) return

        // Both steps finish before the flag is set, so no event is written directly until they are
        // done.
        migrator.migrateIfNeeded()

        withContext(dispatchers.io) {
            // Only a positive count of copied events is logged.
            val oldEventsCountInserted = eventsDao.insertOldEvents(clean = true)
            if (oldEventsCountInserted > 0) {
                logger.log("[AnalyticsStorage] Migrated $oldEventsCountInserted old events to new database.")
            }
        }

        // The flag is set before the replay so that the addEvent calls below write instead of
        // queuing again. For example, with two payloads queued, poll returns each in turn, and
        // then null ends the sequence.
        initialized.set(true)

        // Each event leaves the queue as it is replayed, so one queued meanwhile is not cleared
        // unwritten.
        generateSequence { pendingEvents.poll() }.forEach { addEvent(it) }
    }

    /** A batch read; a batch that fails to read is read again row by row. */
    override suspend fun getEvents(pendingIds: List<Int>, batchSize: Int): List<EventEntity> {
        return try {
            withContext(dispatchers.io) { eventsDao.getLatestEvents(batchSize, pendingIds) }
        } catch (e: Throwable) {
            // On failure, the fallback gets the same batchSize as its count and the same
            // pendingIds as its exclusions.
            throwIfCancel(e)
            logError("[AnalyticsStorage][getEvents] Can't read events, batchSize=$batchSize", e)
            fetchEventsIndividually(batchSize, pendingIds)
        }
    }

    // The start's name for it.
    suspend fun count(): Int = getEventsCount()

    /**
     * The count runs on the IO dispatcher as an EventsCountLambda built with this storage, cast to
     * the block type withContext expects.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun getEventsCount(): Int =
        withContext(dispatchers.io, EventsCountLambda(this, null) as suspend CoroutineScope.() -> Int)

    override suspend fun removeEvents(handledIds: List<Int>): Boolean {
        // Empty input returns false without touching the DAO, just like a failed delete, so false
        // alone does not show which case happened.
        if (handledIds.isEmpty()) {
            logger.log("[AnalyticsStorage][removeEvents] No events to remove")
            return false
        }

        // The DAO's result is returned as is. A thrown error is reported without the sk_exception
        // tracking that logError adds.
        return try {
            withContext(dispatchers.io) {
                eventsDao.deleteEventsByIds(handledIds)
            }
        } catch (e: Throwable) {
            throwIfCancel(e)
            logger.error("[AnalyticsStorage][removeEvents] Can't remove events", e)
            crashReporter.crashlytics.log("[AnalyticsStorage][removeEvents] Can't remove events")
            crashReporter.crashlytics.recordException(e)
            false
        }
    }

    /**
     * Reads up to count ids first, then loads each row with its own query.
     */
    suspend fun fetchEventsIndividually(
        count: Int,
        excludedIds: List<Int>
    ): List<EventEntity> {
        val fetchedEventsFallback = mutableListOf<EventEntity>()
        val eventIds: List<Int>

        try {
            logger.log(
                "[AnalyticsStorage] Fallback: Fetching event IDs. Count=$count, ExcludedIds=${
                    excludedIds.joinToString(
                        ","
                    )
                }"
            )
            // For example, count=50 with excludedIds=[3,4] uses the exclusion query, and an empty
            // list uses the plain one.
            eventIds =
                if (excludedIds.isEmpty()) eventsDao.getLatestEventIds(count) else eventsDao.getLatestEventIdsWithExclusions(
                    count,
                    excludedIds
                )
        } catch (e: Throwable) {
            throwIfCancel(e)
            logError(
                message = "[AnalyticsStorage][fetchEventsIndividually] Fallback: Error fetching event IDs. Count=$count, ExcludedIdsCount=${excludedIds.size}",
                cause = e
            )
            // A failed id read yields an empty list rather than an exception.
            return emptyList()
        }

        if (eventIds.isEmpty()) {
            logger.log("[AnalyticsStorage][fetchEventsIndividually] Fallback: No event IDs found or fetched to process individually.")
            return emptyList()
        }

        logger.log("[AnalyticsStorage] Fallback: Fetching ${eventIds.size} events individually.")

        for (id in eventIds) {
            try {
                val entity = eventsDao.getEventById(id)
                // A missing row is skipped with a warning, and the remaining ids are still loaded.
                if (entity != null) {
                    fetchedEventsFallback.add(entity)
                } else {
                    logger.warning("[AnalyticsStorage][fetchEventsIndividually] Fallback: Event with ID $id not found.")
                }
            } catch (e: Throwable) {
                throwIfCancel(e)
                logError(
                    message = "[AnalyticsStorage][fetchEventsIndividually] Fallback: Error while fetch event with ID=$id. Skipping for now",
                    cause = e
                )
                // A failure on any one row discards the rows already collected. For example, with
                // ids [5,6,7] and a failure on 6, the result is empty.
                return emptyList()
            }
        }

        return fetchedEventsFallback
    }
}
