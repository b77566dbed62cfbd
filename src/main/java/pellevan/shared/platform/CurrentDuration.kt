package pellevan.shared.platform

import android.os.SystemClock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Time since the device booted, which keeps counting in deep sleep and never goes back.
 */
open class CurrentDuration {
    // Named for the Java callers, which cannot call the mangled getter of an inline class value.
    val value: Duration
        @JvmName("getValue_UwyO8pc") get() = SystemClock.elapsedRealtime().milliseconds
}
