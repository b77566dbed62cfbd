/*
 * Gathers the coroutine pieces that watch app and ad state and turn flow emissions into logs,
 * analytics events, reloads and timer ticks. The foreground and fullscreen flows pass through
 * dropWhile, so nothing is reported before their first true value. AppHolder is the state the
 * fullscreen pieces share. RewardedStateCollector zeroes its accumulated time on each
 * AdLoadedEvent and swaps its job through AppHolder.update, which cancels the old job before
 * launching a collector on appForeground. FlowCollectorImpl keeps the latest FilterEvent.
 */
@file:Suppress("EXPOSED_PARAMETER_TYPE", "EXPOSED_PROPERTY_TYPE", "EXPOSED_FUNCTION_RETURN_TYPE")

package pellevan.saykit.core

import android.view.View
import kotlin.coroutines.Continuation
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.withContext
import okio.Buffer
import okio.Source
import pellevan.shared.platform.CurrentDuration

/** Reports each change of the app's foreground state as `sk_app_minimized`. */
class LifecycleTracker(@JvmField val deps: AppDependencies) {
    /**
     * The first cast throws ClassCastException if sessionState is not an AppLifecycleState; a
     * StateFlow never completes, so run only returns by being cancelled.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun run() {
        // The state is false until the first onStart; the app is not minimized before it first shows.
        ((deps.sessionState as AppLifecycleState).isForeground as StateFlow<Boolean>).dropWhile { !it }.collect(ForegroundCollector(this))
    }
}

/** Reads a fetched body whole on the IO dispatcher, closing it; no source reads as null. */
object SourceReader {
    /**
     * A null source returns at once without a dispatcher switch; otherwise the blocking read runs
     * on ServiceLocator.appDispatchers.io, so the caller's thread is not held.
     */
    suspend fun read(source: Source?): String? {
        source ?: return null
        return withContext(ServiceLocator.appDispatchers.io) { readAll(source) }
    }

    /**
     * use closes the source even when the read throws; writeAll drains it whole into an in-memory
     * Buffer before decoding as UTF-8, so the full body must fit in memory.
     */
    fun readAll(source: Source?): String? = source?.use { Buffer().apply { writeAll(it) }.readUtf8() }
}

/** Reports the `activity` event on each change of the fullscreen state, from the first showing on. */
class ActivityObserver(val dependencies: Dependencies) {
    suspend fun run(fullscreenVisible: Flow<Boolean>) {
        val report = ActivityTypeLambda(this)
        // dropWhile only skips the leading false values: for false, false, true, false the
        // reporter gets true, then false.
        fullscreenVisible.dropWhile { !it }.collect { report(it) }
    }

    interface Dependencies {
        fun getActivityReporter(): Any
        fun getFullscreenAdManager(): Any
    }
}

/** Keeps the activity last reported and the tracker it reports to. */
class ActivityReporter(val dependencies: Dependencies) {
    var currentActivity: AppActivity? = null

    fun interface Dependencies {
        fun getTracker(): AnalyticsTracker
    }
}

/**
 * Sealed, so a when over an AppActivity is exhaustive with these three cases.
 */
sealed interface AppActivity

data class SimpleActivity(val type: Int) : AppActivity

data class InterstitialActivity(val placement: String?) : AppActivity

data class RewardedActivity(val placement: String?) : AppActivity

/**
 * Forwards every argument unchanged to Analytics.track and adds 0 as its last argument.
 */
fun trackEvent(
    tracker: AnalyticsTracker,
    name: String,
    label: String?,
    label2: String?,
    label3: String?,
    value: Int,
    value2: Int,
    value3: Int,
    extra: String?,
    extra2: String?,
) = Analytics.track(tracker, name, label, label2, label3, value, value2, value3, extra, extra2, 0)

/** A native banner loader's events, logged as they come. */
sealed interface AdBannerNativeEvent

class AdBannerNativeLoader(val dependencies: AdLoaderDependencies)

/** Waits on the interstitial loader's reload events. */
class InterstitialWaiter(val services: Services) {
    fun interface Services {
        fun getInterstitialLoader(): Any
    }
}

typealias ReloadEventFlow = ForwardingFlow

/** The states an ad controller follows, each held as a flow. */
interface AdStateServices {
    fun sessionState(): Any
    fun configState(): Any
    fun consentState(): Any
}

/**
 * The cast throws ClassCastException when the controller's host is not an AdStateServices.
 */
val AdController.services: AdStateServices get() = host as AdStateServices

class SessionStateHolder(val state: Flow<Any?>)

class ConfigStateHolder(val state: Flow<Any?>)

class ConsentStateHolder(val state: Flow<Any?>)

data class CombinedAdState(val value: Any?, val session: Any?, val config: Any?, val consent: Any?)

/**
 * Packs the four values into one CombinedAdState in argument order; it never suspends.
 */
class CombineAdState(private val completion: Continuation<Any?>?) : suspend (Any?, Any?, Any?, Any?) -> Any? {
    override suspend fun invoke(value: Any?, session: Any?, config: Any?, consent: Any?): Any? = CombinedAdState(value, session, config, consent)
}

/** A changed state may make an ad loadable, so the controller loads again (a no-op before its init). */
class AdStateCollector(private val controller: AdController) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Logging first ties each load in the log to the state that caused it; every emission
        // loads again, repeats of the same state included.
        controller.logger.log("[${controller.logTag}][state] $value")
        controller.load()
    }
}

/** Marks the events the typed filter lets through. */
interface TypedEvent

/** Starts the ad manager's fetch from the container. */
class AdManagerLauncher(val components: RuntimeDeps)

abstract class AnalyticsEvent

internal typealias RewardResponse = List<OfferwallReward>

/** Runs [tick] every [periodSeconds] until [durationSeconds] have passed, with the seconds left. */
object PeriodicTimer {
    // With 10 and 3 it ticks at 10, 7, 4 and 1, then still waits once more, about 12 s in all; a
    // duration of 0 or less never ticks, and a period of 0 or less never lowers left, so the loop
    // runs until cancelled.
    suspend fun runPeriodically(durationSeconds: Double, periodSeconds: Double, tick: suspend (Double) -> Unit) {
        var left = durationSeconds
        while (left > 0) {
            tick(left)
            delay(periodSeconds.seconds)
            left -= periodSeconds
        }
    }
}

/** One tick of the rewarded popup timer: the popup shows once per run, when the ad is not ready. */
class TimedPopupTick(
    private val loader: RewardedAdLoader,
    private val adInfo: AdInfo,
    private val showPopupTriggered: kotlin.jvm.internal.Ref.BooleanRef,
    private val completion: Continuation<Any?>?,
) : suspend (Double) -> Unit {
    override suspend fun invoke(secondsLeft: Double) {
        // The flag is shared by every tick of the run, so only the first tick logs and later ones
        // return at once.
        if (showPopupTriggered.element) return
        showPopupTriggered.element = true
        loader.logger.log("[AdRewardedLoader][popup] ad=${adInfo} secondsLeft=$secondsLeft")
    }
}

/** The banner's view states, produced into the channel of its flow. */
object FlowProducers {
    /**
     * The !! operators throw NullPointerException when scope or controller is null.
     */
    suspend fun produce(scope: ProducerScope<View?>?, controller: BannerController?, value: Any?) =
        ViewStateLambda(controller!!).invoke(scope!!)
}

/** What the rewarded/interstitial holder reads: time, the loaders, the app's foreground and its scope. */
interface AppHolderDeps {
    fun getCurrentDuration(): CurrentDuration
    fun getInterstitialLoader(): Any
    val loaderData: Any
    fun current(): Any
    fun appForeground(): StateFlow<Boolean>
    /**
     * update launches its collectors here, so cancelling this scope stops them too.
     */
    val scope: CoroutineScope
}

typealias RewardedAdSession = AppHolder

/**
 * Counts the time a loaded fullscreen ad waits while the app is in front. Each load restarts the
 * count's job ([state]); the last filter event of the loaders is kept.
 */
class AppHolder(@JvmField val deps: AppHolderDeps) {
    val dependencies: AppHolderDeps get() = deps
    val context: AppHolderDeps get() = deps
    val clock: AppHolderDeps get() = deps

    // The time of the last load-next, as Java stores CurrentDuration's value.
    @JvmField var duration: Long = 0L
    /**
     * The job collecting foreground changes for the current wait; update cancels it before its
     * replacement is stored here.
     */
    @JvmField var state: Job? = null
    /**
     * The latest FilterEvent that FlowCollectorImpl saw; null until the first one arrives.
     */
    @JvmField var filter: FilterEvent? = null
    @JvmField var refreshFirst: Job? = null
    @JvmField var refreshSecond: Job? = null
    var enabled = true
    var paused = true
    var startTime = Duration.ZERO
    var accumulated = Duration.ZERO

    companion object {
        /** Stops [job] and starts [block] on every foreground change instead, from the current state. */
        @JvmStatic
        fun update(holder: AppHolder, job: Job?, block: kotlin.jvm.functions.Function2<Any?, Any?, Any?>): Job {
            // Cancelling the old job first keeps one collector per wait; without it each load
            // would add another foreground collector.
            job?.cancel()
            @Suppress("UNCHECKED_CAST")
            val onChange = block as suspend (Boolean) -> Unit
            // appForeground is a StateFlow, so the new collector gets the current value first,
            // then each change, and runs until cancelled or the scope ends.
            return holder.deps.scope.launch { holder.deps.appForeground().collect { onChange(it) } }
        }

        /** Stops the job, so its count stays where it is. */
        @JvmStatic
        fun refresh(job: Job?) {
            job?.cancel()
        }
    }
}

/** A loaded rewarded ad starts its wait count. */
class RewardedStateCollector(private val holder: AppHolder) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Every other event is ignored, so only a load restarts the count.
        if (value !is AdLoadedEvent) return
        // Zeroed before the new job starts, so the new wait counts from zero.
        holder.accumulated = Duration.ZERO
        holder.state = AppHolder.update(holder, holder.state, DurationTrackingLambda(holder, null))
    }
}

/** Writes a string setting to the preferences under its key. */
class SettingsWriter(val services: Services) {
    fun interface Services {
        fun getStorage(): Any
    }
}

class SettingsStorage(prefs: android.content.SharedPreferences, key: String) {
    val stringSetting = StringSetting(prefs, key)
}

class StringSetting(private val prefs: android.content.SharedPreferences, private val key: String) {
    /**
     * Gives null when the key was never written.
     */
    fun get(): String? = prefs.getString(key, null)

    /**
     * apply updates the in-memory values at once, so get sees the new value, and writes to disk in
     * the background.
     */
    fun put(value: String) = prefs.edit().putString(key, value).apply()
}

class FlowCollectorImpl(private val holder: AppHolder) : FlowCollector<Any?> {
    /**
     * Any other value is ignored; a newer FilterEvent replaces the held one.
     */
    override suspend fun emit(value: Any?) {
        // The rewarded loader's filter events are kept as the holder's last one.
        if (value is FilterEvent) holder.filter = value
    }
}
