/*
 * Small state holders and services that the full-screen ad code shares: offerwall visibility,
 * low-memory warnings, session count and length, the time an ad has been watched, rewarded counts,
 * show statistics, and the ad revenue summed for Facebook. Most state sits in @Volatile fields,
 * and only ShowDurationStats synchronizes its updates. start counts the app session once and
 * stores the count in SharedPreferences; sendIfDue later takes that count to decide whether the
 * stored revenue sum goes out and is reset.
 */
package pellevan.saykit.core

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import java.math.BigDecimal
import java.util.Currency
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import pellevan.saykit.SayKit
import pellevan.saykit.SayKitConfig
import pellevan.shared.platform.CurrentDuration

/** Whether the offerwall is showing; full-screen ads wait while it is. */
class OfferwallState : SdkState {
    /**
     * A StateFlow, so ad code can suspend until it turns false; setting the value it already holds
     * notifies no collector.
     */
    val flow = MutableStateFlow(false)

    override fun getOfferwallShown(): Boolean = flow.value

    override fun setOfferwallShown(shown: Boolean) {
        flow.value = shown
    }

    /**
     * Reads the shared remote config on every call; this object holds no copy.
     */
    override fun getConfig(): RemoteConfig = RemoteConfigStore.config
}

/** How many times the system has warned of low memory since the start. */
class LowMemoryCounter(context: Context) : ComponentCallbacks2 {
    @Volatile
    private var lowMemoryCount = 0

    init {
        // Registers as soon as it is built, and nothing in this class unregisters it.
        context.registerComponentCallbacks(this)
    }

    fun count(): Int = lowMemoryCount

    override fun onTrimMemory(level: Int) {
        // Levels from TRIM_MEMORY_RUNNING_LOW up count, so RUNNING_MODERATE adds nothing.
        // RUNNING_CRITICAL adds one, and so do UI_HIDDEN, sent when the app leaves the screen, and
        // the background levels up to COMPLETE.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) lowMemoryCount++
    }

    override fun onLowMemory() {
        lowMemoryCount++
    }

    override fun onConfigurationChanged(newConfig: Configuration) = Unit
}

/** The app session: how many sessions there have been, and how long this one has run. */
class AdSession(private val preferences: SharedPreferences, private val currentDuration: CurrentDuration) {
    /**
     * Taken when the object is built, so the session length counts from construction, not from
     * start().
     */
    private val startedAt = currentDuration.value

    @Volatile
    var isFirstInterstitialShown = false

    @Volatile
    var sessionCount = 0
        private set

    var sessionDuration: Duration = Duration.ZERO
        private set

    /** Counts this session; the start calls it once. */
    fun start() {
        // Reads the stored count and adds one; for example, a stored 4 gives session 5, which
        // apply writes back asynchronously. Each call counts another session, so calling start
        // twice counts two.
        sessionCount = preferences.getInt(KEY, 0) + 1
        preferences.edit().putInt(KEY, sessionCount).apply()
    }

    /**
     * False until start has run, since a counted session is always at least 1.
     */
    fun isReady(): Boolean = sessionCount > 0

    fun refresh() {
        // Changes only when refresh is called; between calls, sessionDuration holds the value from
        // the last refresh.
        sessionDuration = currentDuration.value - startedAt
    }

    private companion object {
        const val KEY = "sk_session_count"
    }
}

/**
 * How long a full-screen ad has been watched: it counts from [start] while the app is in front and
 * pauses while it is not.
 */
class AdWatchTimer(val dependencies: AdTypeSource, private val foreground: StateFlow<Boolean?>) : SessionTracker {
    @Volatile
    var isStarted = false

    @Volatile
    var isPaused = false

    var startedAt: Duration = Duration.ZERO
    /**
     * Holds only finished foreground spans; the span running since startedAt is added only when
     * the app goes to the background.
     */
    var elapsed: Duration = Duration.ZERO
    var job: Job? = null

    // The rewarded event handler names them so.
    var startTime: Duration
        get() = startedAt
        set(value) { startedAt = value }
    var elapsedTime: Duration
        get() = elapsed
        set(value) { elapsed = value }

    fun start() {
        // Cancels the previous collector so that only one job updates the timer; a restart also
        // resets elapsed to zero.
        job?.cancel()
        isStarted = true
        isPaused = false
        elapsed = Duration.ZERO
        startedAt = dependencies.currentDuration.value
        job = dependencies.scope.launch {
            // A StateFlow hands over its current value first, so if the app is already in the
            // background when start runs, the timer pauses at once with almost nothing elapsed. A
            // null value changes nothing.
            foreground.collect { inFront ->
                val now = dependencies.currentDuration.value
                // For example, started at 10 s and sent to the background at 25 s, the timer adds
                // 15 s. Back in front at 40 s, it restarts from 40, so the 15 s off screen are not
                // counted.
                if (inFront == false && !isPaused) {
                    elapsed += now - startedAt
                    isPaused = true
                } else if (inFront == true && isPaused) {
                    startedAt = now
                    isPaused = false
                }
            }
        }
    }
}

/** The ad type last loaded or shown, with the counts of rewarded impressions. */
class AdStateHolder {
    @Volatile
    var adType: AdType = AdType.None

    @Volatile
    var lastAd: AdData? = null
        private set

    /** Rewarded impressions since the start. */
    val rewardedCounter = Counter()

    /** Rewarded impressions this session. */
    @Volatile
    var rewardedCount = 0
        private set

    val counter: Counter get() = rewardedCounter
    val count: Int get() = rewardedCount

    /** Called as an ad shows; a rewarded one counts. */
    fun setAdType(type: AdType, @Suppress("UNUSED_PARAMETER") triggerEvent: Boolean) {
        adType = type
        // Only Rewarded raises the counts; any other type just replaces adType. triggerEvent is
        // accepted and not read.
        if (type == AdType.Rewarded) {
            rewardedCounter.count++
            rewardedCount++
        }
    }

    fun setAdInfo(ad: AdData) {
        lastAd = ad
    }

    class Counter {
        @Volatile
        var count = 0
    }
}

/** Logs each full-screen impression with its revenue. */
class ImpressionReporter(private val logger: Logger) {
    /**
     * Only writes a log line; nothing goes to analytics here.
     */
    fun report(isRewarded: Boolean, displayTime: Duration, revenue: Double) =
        logger.log("[ImpressionReporter][report] isRewarded=$isRewarded, displayTime=$displayTime, revenue=$revenue")
}

/** Whether, and when, a rewarded ad was shown, for telling interstitials lost to it. */
class InterstitialLostTracker(val deps: AdTypeSource) {
    @Volatile
    var isRewardedShown = false

    var rewardedShownAt: Duration = Duration.ZERO
}

/** Firebase, as the full-screen ads report their impressions to it. */
class FirebaseServices(private val context: Context) {
    /**
     * Looks the instance up on every read; FirebaseAnalytics.getInstance returns the same shared
     * instance each time.
     */
    val analytics: FirebaseAnalytics get() = FirebaseAnalytics.getInstance(context)
}

/**
 * Fixed ten-second values, not read from the remote config.
 */
object AdTimeoutDefaults {
    /** The shortest time between two full-screen shows. */
    val interstitialDuration: Duration = 10.seconds

    /** How often the same skip event is logged again at most. */
    val eventRepeatInterval: Duration = 10.seconds
}

/** How often "show_banner" is tracked at most. */
val showBannerEventInterval: Duration = 10.seconds

/** The running count and total of full-screen show durations, in seconds. */
object ShowDurationStats {
    @Volatile
    var count = 0
        private set

    @Volatile
    var totalSeconds = 0L
        private set

    /**
     * Synchronized so that the count and the total rise together when closes come from different
     * threads. For example, closes of 30 and 45 seconds leave count 2 and total 75, an average of
     * 37.5 seconds.
     */
    @Synchronized
    fun onAdClosed(seconds: Int) {
        count++
        totalSeconds += seconds
    }
}

/** The game's own switches, as the ad code reads them. */
class RemoteConfigProviderImpl {
    /**
     * Reads SayKit.localConfig on every access, so it follows any replacement of that config.
     */
    val config: SayKitConfig get() = SayKit.localConfig
}

/** The remote config, as the ad code reads it. */
class AdSettingsProvider {
    val settings: RemoteConfig get() = RemoteConfigStore.config
}

// The remote config holder under the other names the ad code reads it by.
typealias RemoteConfigHolder = RemoteConfigStore
typealias RuntimeConfigHolder = RemoteConfigStore

object ConfigStore {
    @JvmStatic
    val config: RemoteConfig get() = RemoteConfigStore.config

    val current: RemoteConfig get() = RemoteConfigStore.config
}

/** The ad revenue summed for Facebook, and the preference it is kept under between sessions. */
object FbRevenueSession {
    /**
     * JvmField makes these plain static fields for Java callers; sendIfDue overwrites
     * sessionRevenue with the stored sum.
     */
    @JvmField
    var sessionRevenue: Float = 0f

    @JvmField
    val sessionRevenueKey: String = "sk_fb_ads_revenue"

    // The start's names for it.
    var sum: Float
        get() = sessionRevenue
        set(value) { sessionRevenue = value }
    val prefsKey: String get() = sessionRevenueKey
}

typealias FacebookAdRevenue = FbRevenueSession

/** The SDK's preferences, as the revenue code keeps its sum in them. */
object SessionPrefs {
    /**
     * Null until SayKit has its component; until then writes are skipped and reads give 0.
     */
    private val preferences: SharedPreferences? get() = SayKit.component?.sharedPreferences

    fun putFloat(key: String, value: Float) {
        // apply writes to disk asynchronously, but getFloat on the same SharedPreferences sees the
        // new value at once.
        preferences?.edit()?.putFloat(key, value)?.apply()
    }

    /**
     * A missing key and a missing component both read as 0.
     */
    fun getFloat(key: String): Float = preferences?.getFloat(key, 0f) ?: 0f
}

/** Sends ad revenue to Facebook as a purchase. */
object FbPurchaseLogger {
    /** Set once the start has activated the Facebook app. */
    @Volatile
    var activated = false

    @JvmStatic
    fun logPurchase(amount: Float, currency: String) {
        // Without the component, nothing is sent and no error is raised.
        val context = SayKit.component?.context ?: return
        // The amount goes through its decimal text, so 0.1f becomes exactly 0.1 rather than the
        // float's longer binary value. An unknown currency code throws from Currency.getInstance.
        AppEventsLogger.newLogger(context).logPurchase(BigDecimal(amount.toString()), Currency.getInstance(currency))
    }
}

typealias FacebookPurchaseTracker = FbPurchaseLogger

/** The revenue summed for Facebook is sent every [sessions] sessions, then counted from zero. */
fun FbRevenueSession.sendIfDue(sessionCount: Int, sessions: Int, tracker: AnalyticsTracker) {
    // The sum always comes from preferences, so any value set only in memory is replaced here.
    sum = SessionPrefs.getFloat(prefsKey)
    // With sessions 5, session 10 sends and session 11 does not. A sessions value of 0 or less
    // never sends, and because that test comes first, the modulo never divides by zero.
    if (sessions <= 0 || sessionCount % sessions != 0 || sum <= 0f) return
    FbPurchaseLogger.logPurchase(sum, "USD")
    // The extra carries the sum as text with a point as its decimal mark, for example 12.5.
    tracker.track("fb_cpm_sum", extra = sum.toString().replace(",", "."))
    // Both the in-memory sum and the stored one are zeroed, so the next period counts from zero.
    sum = 0f
    SessionPrefs.putFloat(prefsKey, 0f)
}
