/*
 * Gathers the small parts the SDK start drives. InitializerContext names what the start reads from
 * the container, and StartStep, InitStep and EventsSender are the shapes it calls. The remaining
 * classes wrap Android services (locale, installer, exit reason, device JSON), the SayKit facade
 * (config, component, events), crash reporting and an ANR watchdog thread. State is shared through
 * SayKit.localConfig, SayKit.component and Prefs, so SayKitEvents.initialize and
 * PlatformServices.initialize do nothing until the component is set. PostInitTasks collects work
 * that runs once the start calls run.
 */
package pellevan.saykit.core

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.facebook.appevents.AppEventsLogger
import com.google.gson.JsonObject
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import pellevan.saykit.SayKit
import pellevan.saykit.SayKitConfig
import pellevan.shared.util.asString

/** What the start reads from the container, beside the parts' own dependencies. */
internal interface InitializerContext : SdkContext {
    val activityTracker: StartStep
    val crashTracker: CrashTracker
    val platformInitializer: InitStep
    val facebookEventLogger: AppEventsLogger
    val facebookTracker: FbPurchaseLogger
    val deviceIdProvider: DeviceIdProviderImpl
    val sdkVersion: SdkVersion
    val analyticsInitializer: InitStep
    val startupTracker: StartStep
    val appSessionTracker: AppSessionTrackerImpl
    val initTimer: InitTimerImpl
    val configHolder: SayKitConfigHolder
    val localizationManager: LocalizationManager
    val webViewTracker: WebViewTrackerImpl
    val appUpdateManager: AppUpdateManager
    val consentManager: ConsentManager
    val gdprManager: ConsentManager
    val languageTracker: LanguageTrackerImpl
    val notificationTracker: NotificationTrackerImpl
    val appState: AppState
    val analyticsSession: StartStep
    val retentionTracker: StartStep
    val reportScheduler: StartStep
    val eventsMinimizer: StartStep
    val soundManager: StartStep
    val backgroundMonitors: StartStep
    val featureManager: StartStep
    val devicePowerManager: StartStep
    val playStoreTracker: PlayStoreTrackerImpl
    val appExitTracker: AppExitTrackerImpl
    val billingManager: BillingManager
    val eventsSender: EventsSender
    val eventStorage: AnalyticsStorage
    val appConfig: SdkSettingsImpl
    val maxAdsConfigurator: MaxAdsConfiguratorImpl
    val localeProvider: LocaleProvider
    val installerInfo: InstallerInfo
    val exitReasonProvider: ExitReasonProvider
    val lastData: LastDataStorage
    val anrService: AnrService
    val jsonManager: JsonManager

    /**
     * The default context lets callers pass only the block.
     */
    fun launchJob(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> Unit): Job
}

/** Starts the Facebook SDK when it is made. */
internal class FacebookInitializer(context: Context) {
    init {
        // Constructing the object is what starts the Facebook SDK, so each instance made calls
        // sdkInitialize again.
        com.facebook.FacebookSdk.sdkInitialize(context)
    }
}

/** A part the start starts. */
internal fun interface StartStep {
    /**
     * Being a fun interface, a lambda can serve as a step.
     */
    fun start()
}

/** A part the start initializes, waiting for it. */
internal interface InitStep {
    suspend fun initialize()
}

/** Sends the stored events now. */
internal interface EventsSender {
    suspend fun flush()
}

/** The remote config in use, as the start reads it. */
object RemoteConfigProvider {
    /**
     * Reads RemoteConfigStore.config on every call, so callers get whichever config is current
     * then, not one fixed at start.
     */
    fun get(): RemoteConfig = RemoteConfigStore.config
}

/** Writes the game's config into the facade, where the other parts read it. */
object SayKitConfigHolder {
    /**
     * No backing field: reads and writes go straight to SayKit.localConfig, so the holder and the
     * facade never disagree.
     */
    var config: SayKitConfig
        get() = SayKit.localConfig
        set(value) { SayKit.localConfig = value }
}

/** Crash reporting: uncaught exceptions are hooked at the start and collected once it is done. */
internal class CrashTracker(private val tracker: AnalyticsTracker) {
    fun prepare() {
        // The exception is tracked as sk_exception with its message, which is null when the
        // exception has none, before it is recorded for crash reporting.
        UncaughtExceptionHooker().installHandler { e: Throwable ->
            tracker.track("sk_exception", extra = "[UncaughtException]", extra2 = e.message)
            CrashReporter.recordException(e)
        }
    }

    fun activate() = CrashReporter.crashlytics.setCrashlyticsCollectionEnabled(true)
}

/** The session counts and first start, as the ads' session counts them. */
internal class AppState(private val session: AdSession) {
    val sessionCount: Int get() = session.sessionCount
    /**
     * Only a count of exactly 1 is a first launch; a count of 0 reads as not first.
     */
    val isFirstLaunch: Boolean get() = session.sessionCount == 1

    /** Zero when none is saved; saved as whole seconds. */
    val firstStartTime: Duration get() = Prefs.getInt(FIRST_START_KEY).seconds

    /** The device's own language, whatever the app's locale is. */
    val deviceLanguage: String get() = Resources.getSystem().configuration.locales[0].let { LocaleNormalizer.toLocaleKey(it).language }

    private companion object {
        const val FIRST_START_KEY = "SAYKIT_FIRST_START_TIMESTAMP"
    }
}

/**
 * The app session markers the previous run left, and this run's: its start, its SDK session and the
 * last time it left the foreground, its end.
 */
internal class AppSessionTrackerImpl(@JvmField val services: LastDataStorage) {
    /**
     * Each getter reads the storage on every access; nothing is cached here.
     */
    val previousStart: String? get() = services.lastAppSessionId
    val previousDetails: String? get() = services.lastSessionId
    val previousEnd: String? get() = services.lastTime

    fun setStartTime(time: Long) = services.saveNewAppStart(time)

    fun resetAppStartsTime() = services.clearAppStarts()

    fun saveStartDateTime(dateTime: String) = services.saveLastAppSession(dateTime)

    companion object {
        fun readString(preferences: SharedPreferences, key: String): String? = LastDataStorage.getStringOrNull(preferences, key)
    }
}

/** When the container was made, which the start's durations count from. */
internal class InitTimerImpl(@JvmField val services: SdkContext, val startTime: Duration)

internal class WebViewTrackerImpl(@JvmField val services: SdkContext)

internal class LanguageTrackerImpl(@JvmField val services: InitializerContext)

internal class PlayStoreTrackerImpl(@JvmField val services: InitializerContext)

internal class AppExitTrackerImpl(@JvmField val services: InitializerContext)

/** Whether the game's activity was opened from a notification, and with what. */
internal class NotificationTrackerImpl(@JvmField val services: InitializerContext, private val activity: ActivityTracker) {
    /**
     * Read fresh from the current activity's launching intent; with no activity, intent or extras
     * this is null, so openedFromNotification is false and the payload is null.
     */
    private val extras get() = activity.currentActivity.value?.intent?.extras

    val openedFromNotification: Boolean get() = extras?.containsKey(PAYLOAD) == true
    /**
     * Bundle.getString also gives null when the key holds a value that is not a String.
     */
    val notificationPayload: String? get() = extras?.getString(PAYLOAD)

    private companion object {
        const val PAYLOAD = "saykit_notification"
    }
}

internal class LocaleProvider(private val context: Context) {
    /**
     * The app's resources' primary locale, which can differ from AppState.deviceLanguage's system
     * locale.
     */
    fun currentLocale(): Locale = context.resources.configuration.locales[0]
}

internal class InstallerInfo(private val context: Context) {
    // Unknown when the system has no install record of the app.
    fun installerPackageName(): String? = try {
        context.packageManager.run {
            // API 30 and above use getInstallSourceInfo; older devices use the deprecated
            // getInstallerPackageName. Both throw NameNotFoundException for an unknown package.
            if (Build.VERSION.SDK_INT >= 30) getInstallSourceInfo(context.packageName).installingPackageName
            else @Suppress("DEPRECATION") getInstallerPackageName(context.packageName)
        }
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}

/** Why the app's previous process ended, as the system recorded it. */
internal class ExitReasonProvider(private val context: Context) {
    fun lastExitReason(): String? {
        // getHistoricalProcessExitReasons exists only from API 30, so older devices get null.
        if (Build.VERSION.SDK_INT < 30) return null
        val manager = context.getSystemService(ActivityManager::class.java) ?: return null
        // Pid 0 matches every process of the package and a limit of 1 keeps only the newest
        // record; reason and status come out as the system's numeric codes, and a missing
        // description prints as "null".
        val exit = manager.getHistoricalProcessExitReasons(context.packageName, 0, 1).firstOrNull() ?: return null
        return "reason=${exit.reason}, status=${exit.status}, description=${exit.description}"
    }
}

/** The device's details, as the device_info event sends them. */
internal class JsonManager(private val context: Context) {
    fun serializeSystemInfoToString(): String {
        val memory = ActivityManager.MemoryInfo()
        // When the service is unavailable, memory keeps its defaults, so total_memory is sent as
        // 0.
        context.getSystemService(ActivityManager::class.java)?.getMemoryInfo(memory)
        val info = JsonObject()
        info.addProperty("manufacturer", Build.MANUFACTURER)
        info.addProperty("model", Build.MODEL)
        info.addProperty("os", Build.VERSION.RELEASE)
        info.addProperty("sdk", Build.VERSION.SDK_INT)
        info.addProperty("total_memory", memory.totalMem)
        return info.toString()
    }
}

/** The config's ad settings, applied to the live settings that the ad loaders read. */
internal class MaxAdsConfiguratorImpl(private val live: LiveUpdatesManager) {
    val lock: Any get() = live.getLock()

    fun applyFloors(
        interstitial: List<Float>?,
        interstitialExtra: List<String>?,
        rewarded: List<String>?,
        rewardedExtra: List<String>?,
        banner: List<String>?,
        native: List<String>?,
    ) = live.updateFloors(interstitial?.map { it.asString }, interstitialExtra, rewarded, rewardedExtra, banner, native)

    fun applyPostBidding(times: Int, frequency: Int, coef: Float) = live.setPostBid(times, frequency, coef)

    fun applyInterstitialLite(type: String?, times: Int?, networks: List<String>?, confidenceNetworks: List<String>?) =
        live.setInterstitialLite(type, times, networks, confidenceNetworks)
}

/** Which hangs the ANR service reports, by the config's anr_service_type. */
enum class AnrMode {
    GameBackground,
    AdsBackground,
    AdsBackgroundAndGameBackground,
    AdsAll,
    AdsAllOrGameBackground,
    All,
}

/**
 * Watches the main thread: a tick is posted to it, and when it has not run by [start]'s timeout
 * the hang is reported, once per hang.
 */
internal class AnrService(private val tracker: AnalyticsTracker) {
    @Volatile
    var running = false
        private set

    fun start(timeout: Duration, mode: AnrMode?) {
        // A second call while running, or a zero or negative timeout, returns without starting
        // another thread.
        if (running || !timeout.isPositive()) return
        running = true
        val main = Handler(Looper.getMainLooper())
        // A daemon thread, so the watchdog never keeps the process alive.
        Thread({
            while (running) {
                // A fresh flag each round, so a tick posted in an earlier round cannot count for
                // this one.
                val ticked = AtomicBoolean(false)
                main.post { ticked.set(true) }
                // With a 5 s timeout the thread sleeps 5000 ms; if the main thread has not run the
                // posted tick by then, the hang is reported.
                Thread.sleep(timeout.inWholeMilliseconds)
                if (!ticked.get()) {
                    // The value is the timeout in whole seconds, so 1500 ms reports 1, and the
                    // mode's name only labels the report, as the watching is the same for every
                    // mode.
                    tracker.track("sk_anr", value = timeout.inWholeSeconds.toInt(), extra = mode?.name)
                    CrashReporter.crashlytics.log("[AnrService] main thread blocked for $timeout")
                    // Waits for the hang to end before watching again.
                    while (running && !ticked.get()) Thread.sleep(timeout.inWholeMilliseconds)
                }
            }
        }, "SayKitAnr").apply { isDaemon = true }.start()
    }
}

/** The platform's own services, started once before the remote config: the network's state. */
object PlatformServices {
    fun initialize() {
        // Its only effect is whatever obtaining connectionMonitor does; with no component it does
        // nothing.
        SayKit.component?.connectionMonitor
    }
}

/** What runs once the start is done: the container adds the parts that wait for it. */
object PostInitTasks {
    /**
     * Guarded by this object's monitor, through the synchronized add and the block in run.
     */
    private val tasks = mutableListOf<() -> Unit>()

    @Synchronized
    fun add(task: () -> Unit) {
        tasks += task
    }

    fun run() {
        // Tasks are copied and cleared under the lock but run outside it, so a task may add tasks
        // without blocking; those run at the next run call, and each task runs once.
        val due = synchronized(this) { tasks.toList().also { tasks.clear() } }
        due.forEach { it() }
    }
}

/** The SDK's own event calls, through the container's tracker; a session gets a new id. */
object SayKitEvents {
    @Volatile
    private var tracker: AnalyticsTracker? = null

    fun initialize() {
        tracker = SayKit.component?.eventTracker
    }

    fun startSession() {
        // Every call saves a new random id as the last session; without a component nothing is
        // saved.
        SayKit.component?.lastData?.saveLastSession(UUID.randomUUID().toString())
    }

    fun track(name: String, value: Int = 0, value2: Int = 0, value3: Int = 0, extra: String? = null) {
        // Before initialize, or when there was no component, events are silently dropped.
        tracker?.track(name, value = value, value2 = value2, value3 = value3, extra = extra)
    }
}
