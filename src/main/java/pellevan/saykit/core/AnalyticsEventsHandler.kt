/*
 * Reads stored analytics events in batches, uploads them through eventSender and deletes them once
 * a send succeeds. Construction launches init, which marks the handler initialized, runs a startup
 * sync and starts a repeating timer. After that, new-event triggers and timer ticks all funnel
 * into syncEvents, and a successful full batch triggers another sync. A Mutex taken with tryLock
 * makes overlapping sync requests return at once rather than wait. The atomic flags gate every
 * sync on initialization and on sending still being enabled. A deferred send result turns sending
 * off for good and cancels the timer.
 */
package pellevan.saykit.core

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

internal class AnalyticsEventsHandler(private val context: SdkContext): SdkContext by context, AnalyticsContext {

    private val initialized = AtomicBoolean(false)
    private val sendingEnabled = AtomicBoolean(true)
    /**
     * Set only by startTimer and cleared only by shutdownSender; a non-null value is what keeps
     * startTimer from launching a second loop.
     */
    private var timerJob: Job? = null

    /**
     * The counter of new events received since the last sync.
     * A sync is triggered by new events once it reaches the configured trigger count.
     * Note that the counter is reset when a sync starts.
     */
    private val pendingEventCount = AtomicInteger(0)

    private val syncMutex = Mutex()
    /**
     * Ids of events that were uploaded but could not be deleted; they are handed back to getEvents
     * on later reads. The list is only changed while syncMutex is held.
     */
    private val pendingIds = mutableListOf<Int>()

    init {
        scope.launch {
            init()
        }
    }

    fun startTimer() {
        // sendingEnabled is set true only in init, which runs once, so after shutdownSender the
        // timer can never be restarted.
        if (!initialized.get() || !sendingEnabled.get()) return
        if (timerJob != null) return

        val timeout = adConfig.runtime.analytics_timer_interval
        // The interval is in seconds; for example, 30.0 gives one timer sync every 30 s until the
        // job is cancelled.
        if (timeout <= 0.0) {
            loggerProvider.warn("[AnalyticsEventsHandler][startTimer] invalid timer interval=$timeout")
            return
        }

        loggerProvider.log("[AnalyticsEventsHandler][startTimer] interval=$timeout")
        timerJob = scope.launch {
            while (timeout > 0.0) {
                delay(timeout.seconds)
                syncEvents(SyncTrigger.Timer)
            }
        }
    }

    private suspend fun init() {
        loggerProvider.log("[AnalyticsEventsHandler][init]")
        // getAndSet lets only the first call continue, so the startup sync and timer are set up
        // once.
        if (initialized.getAndSet(true)) return
        sendingEnabled.set(true)
        runBlock(null) { syncEvents(SyncTrigger.AppStart) }
        startTimer()
    }

    /**
     * Handles the synchronization of events based on the specified trigger.
     *  - If the event is a NewEvent or NewPriorityEvent, the counter for pending events is incremented
     *    and synchronization proceeds only when the counter is equal to or exceeds
     *    the required event count for synchronization; otherwise, it is skipped.
     *  - For any other trigger, event synchronization proceeds without additional checks.
     */
    suspend fun handleEvents(trigger: SyncTrigger) {
        loggerProvider.log("[AnalyticsEventsHandler][handleEvents] Received trigger: $trigger, current event count: ${pendingEventCount.get()}")
        when (trigger) {
            SyncTrigger.NewEvent, SyncTrigger.NewPriorityEvent -> {
                // Example with a trigger count of 5: the fourth event leaves the counter at 4 and
                // returns, and the fifth reaches 5 and syncs. If that sync bails out before taking
                // the lock, the counter keeps growing, so every later event retries.
                pendingEventCount.getAndIncrement()
                if (pendingEventCount.get() < adConfig.runtime.analytics_events_trigger_count) return
            }
            else -> Unit // Skip to syncEvents call
        }
        syncEvents(trigger)
    }

    private suspend fun syncEvents(trigger: SyncTrigger) {
        loggerProvider.log("[AnalyticsEventsHandler][syncEvents] trigger=$trigger")

        if (!initialized.get()) {
            loggerProvider.log("[AnalyticsEventsHandler][syncEvents] Can't perform request before initialization")
            return
        }

        if (!sendingEnabled.get()) {
            loggerProvider.log("[AnalyticsEventsHandler][syncEvents] Analytics sending was turned off")
            return
        }

        if (!networkComponent.connectionState.value) {
            loggerProvider.log("[AnalyticsEventsHandler][syncEvents] Connection is not available")
            return
        }

        // A skipped request is not queued; the timer or a later event will try again.
        if (!syncMutex.tryLock()) {
            loggerProvider.log("[AnalyticsEventsHandler][syncEvents] Previous sync in progress")
            return
        }

        try {
            // Resetting only after the lock is held means events that arrive during this upload
            // count toward the next trigger.
            pendingEventCount.set(0)
            val eventsList = eventRepository.getEvents(
                pendingIds = pendingIds,
                batchSize = adConfig.runtime.analytics_batch_size
            )

            if (eventsList.isEmpty()) {
                loggerProvider.log("[AnalyticsEventsHandler][syncEvents] Events not found")
                return
            }

            // Taken before the upload so that the pacing delay below includes the upload time.
            val startTime = currentDuration.value

            val result = eventSender.upload(eventsList)
            loggerProvider.log("[AnalyticsEventsHandler][syncEvents] result=$result")
            when (result) {
                is SendResult.SendSuccess -> {
                    val isRemoved = eventRepository.removeEvents(eventsList.map { it.id })
                    if (!isRemoved) {
                        pendingIds.addAll(eventsList.map { it.id })
                    }

                    // Reset the storage when too many events could not be removed
                    if (pendingIds.size >= min(adConfig.runtime.analytics_batch_size * 3, MAX_DB_SIZE)) {
                        // Example: a batch size of 100 gives a limit of min(300, 10000) = 300
                        // undeleted ids.
                        resetStorage()
                    }

                    if (result is SendResult.SendDeferred) {
                        shutdownSender()
                        return
                    }

                    // A short batch means storage was drained, so there is no pacing and no
                    // follow-up sync.
                    val isFullBatch = eventsList.size == adConfig.runtime.analytics_batch_size
                    if (isFullBatch) {
                        val diff = timeDiffer.getDiff(startTime).inWholeMilliseconds
                        // Example: a batch delay of 2.0 s is 2000 ms. An upload that took 500 ms
                        // waits 1500 ms, and one that took 2500 ms gives a negative value, which
                        // is clamped to 0.
                        val delayValue = ((adConfig.runtime.analytics_batch_delay * 1000).roundToInt() - diff).coerceAtLeast(0L)
                        if (delayValue > 0) {
                            delay(delayValue)
                        }
                    }

                    runBlock(null) { if (isFullBatch) syncEvents(SyncTrigger.SendSuccess) }
                }
                is SendResult.Failure -> {
                    loggerProvider.log("[AnalyticsEventsHandler][handleFailure]", result.throwable)

                    val error = result.throwable
                    // Unknown-host and timeout errors are only logged, and any other failure is
                    // also sent to the crash reporter. In both cases the events stay stored for
                    // the next sync.
                    if (error !is UnknownHostException && error !is SocketTimeoutException) {
                        crashReporterProvider.trackException("[AnalyticsEventsHandler][handleFailure]", result.throwable)
                    }
                }
            }
        } finally {
            syncMutex.unlock()
        }
    }

    private suspend fun shutdownSender() {
        // The remaining count is read and tracked before sending is switched off.
        val eventsCount = eventRepository.getEventsCount()
        loggerProvider.log("[AnalyticsEventsHandler][shutdownSender] eventsCount=$eventsCount")
        analyticsTracker.track("sk_analytics_off", eventsCount = eventsCount)
        sendingEnabled.set(false)
        loggerProvider.log("[AnalyticsEventsHandler][stopTimer]")
        timerJob?.cancel()
        timerJob = null
    }

    private fun resetStorage() {
        // Clears every table of the database, not only the events. pendingIds is emptied
        // afterwards because its ids no longer match any stored rows.
        database.clearAllTables()
        val exception = "[AnalyticsEventsHandler][resetStorage] not removed events count=${pendingIds.size}"
        loggerProvider.log(exception)
        analyticsTracker.track(event = "sk_exception", exception = exception)
        pendingIds.clear()
    }

    companion object {
        /**
         * Upper bound of not removed event ids kept before the storage is reset.
         */
        private const val MAX_DB_SIZE = 10000
    }
}
