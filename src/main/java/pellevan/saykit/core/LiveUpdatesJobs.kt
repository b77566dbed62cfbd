/*
 * Drives live updates. The timer turns the foreground state into periodic ticks on a shared flow.
 * The start job loads the kept payload, passes its saved interval to the manager and pings on each
 * tick, and the watch job feeds foreground changes to the timer. Every ping, whether from a tick
 * or an ad job, goes through LiveUpdatesClient: under one mutex it drops commands whose hash it
 * has seen, applies the rest through the manager and saves the new hashes and interval. load has
 * to run before the first ping; otherwise the first save is built from a default ConfigPayload
 * instead of the kept one.
 */
package pellevan.saykit.core

import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import pellevan.shared.util.clear

/** Something that runs while a Boolean says so, as the app's foreground state. */
interface TimerController {
    fun updateTimer(isRunning: Boolean)
}

/**
 * The live-updates timer: while the app is in front it ticks every [interval], and each tick is a
 * timer ping. A zero interval keeps it stopped.
 */
class LiveUpdatesTimerImpl(val dependencies: LiveUpdatesDependencies) : LiveUpdatesTimer, TimerController {
    @Volatile
    var interval: Duration = Duration.ZERO

    /**
     * Starts false, so an early updateTimer(false) is ignored, and a start before the first
     * foreground value returns at once.
     */
    @Volatile
    private var inFront = false

    // A child of the SDK's scope, so the timer stops with the SDK.
    val scope = CoroutineScope(dependencies.scope().coroutineContext.let { it + SupervisorJob(it[Job]) })

    /**
     * One spare slot with DROP_OLDEST lets emit return without waiting; while the collector is
     * busy, extra ticks fold into one.
     */
    val ticks = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    fun start(interval: Duration) {
        if (!inFront) return
        dependencies.logger().log("[LiveUpdates][Timer][start] interval=$interval")
        // Launched in the timer's own scope, which holds a SupervisorJob, so a failure here does
        // not cancel the SDK's scope.
        scope.launch {
            while (true) {
                delay(interval)
                ticks.emit(Unit)
            }
        }
    }

    override fun updateTimer(isRunning: Boolean) {
        if (isRunning == inFront) return
        // inFront is set before start runs, because start returns at once while it is false.
        inFront = isRunning
        scope.clear()
        if (isRunning && interval > Duration.ZERO) start(interval)
    }
}

/**
 * Sends the pings and applies each answer's commands; a command with a hash is applied once, and
 * the hashes and the timer's interval are kept in the repository's file.
 */
class LiveUpdatesClient internal constructor(private val repository: LiveUpdatesRepository) {
    private val mutex = Mutex()
    private var payload = ConfigPayload()

    suspend fun load(): ConfigPayload = mutex.withLock {
        (repository.loadData() ?: ConfigPayload()).also { payload = it }
    }

    suspend fun ping(manager: LiveUpdatesManager, event: LiveUpdatesEvent) {
        // The answer is fetched before the lock is taken, so the mutex is held only while the
        // hashes are read, applied and saved.
        val response = repository.loadResponse(event) ?: return
        mutex.withLock {
            val commands = response.commands.orEmpty().filter { it.hash == null || it.hash !in payload.commandHashes }
            // This return leaves ping from inside the inline withLock, which still releases the
            // mutex; nothing is saved.
            if (commands.isEmpty()) return
            val events = commands.mapNotNull { it.toEvent() }
            events.forEach { manager.onEvent(it) }
            // Trace: commands with hashes a (already kept), b (type timer, timer 30) and c
            // (unknown type) leave b and c. Only b becomes an event, the interval becomes 30 s,
            // and both b and c join the hashes, so c is never applied later.
            val interval = events.filterIsInstance<TimerIntervalEvent>().lastOrNull()?.interval
            payload = ConfigPayload(
                config = ConfigPayload.TimerConfig(interval?.let { SkipTimer(it) } ?: payload.config.timer),
                commandHashes = payload.commandHashes + commands.mapNotNull { it.hash },
            )
            repository.saveData(payload)
        }
    }
}

/** Loads the kept state, sets the timer's interval from it, then pings on each tick. */
class LiveUpdatesStartJob(private val manager: LiveUpdatesManager, continuation: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val client = manager.liveUpdatesClient()
        val timer = manager.timer() as LiveUpdatesTimerImpl
        // Runs load first, so the client's payload holds the kept hashes before any tick pings.
        val interval = client.load().config.timer.value
        manager.onEvent(TimerIntervalEvent(interval))
        // A SharedFlow never completes, so this suspends until the job is cancelled.
        timer.ticks.collect { manager.timerTick() }
    }
}

/** Runs the timer while the app is in front. */
class LiveUpdatesWatchJob(private val manager: LiveUpdatesManager, continuation: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The foreground StateFlow never completes either; each value goes to a
        // TimerUpdateCollector built with the timer.
        manager.appForeground().collect(TimerUpdateCollector(manager.timer() as LiveUpdatesTimerImpl))
    }
}

class VideoAdLoadedJob(private val manager: LiveUpdatesManager, private val event: LiveUpdatesEvent, continuation: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = manager.liveUpdatesClient().ping(manager, event)
}

class VideoAdImpressionJob(private val manager: LiveUpdatesManager, private val event: LiveUpdatesEvent, continuation: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = manager.liveUpdatesClient().ping(manager, event)
}

/** The manager's broadcasts. */
class BroadcastEventFlow(upstream: Flow<LiveUpdatesEvent>) : Flow<BroadcastEvent> by upstream.filterIsInstance()

// The names the live code reads the shared parts by.
val FileStorageImpl.rootDirectory get() = directory

val AdInfo.loadTime: Duration get() = loadEndTime

object Json {
    fun toJson(value: Any): String = SdkGson.gson.value.toJson(value)
}

// A state change, old against new.
fun AnalyticsTracker.trackEvent(eventName: String, previousJson: String?, currentJson: String?) =
    track(eventName, extra = previousJson, extra2 = currentJson)

// ReadDataContinuation reads the data through this, with its own continuation.
internal fun LiveUpdatesRepository.readData(continuation: Continuation<Any?>): Any? =
    (suspend { loadData() }).startCoroutineUninterceptedOrReturn(continuation)
