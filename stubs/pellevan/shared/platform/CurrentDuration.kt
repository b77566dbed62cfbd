// Stand-in for the maker's shared library (pellevan.shared): the current time as a Duration.
package pellevan.shared.platform

import android.os.SystemClock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * The current time as the time since the Unix epoch: the SDK stores it (first start, validations,
 * events) and sends it (ts, install_ts), so it holds across restarts of the app and the device.
 * It counts on from the process's start on the clock that never goes back.
 */
open class CurrentDuration {
    // Named for the Java callers, which cannot call the mangled getter of an inline class value.
    val value: Duration
        @JvmName("getValue_UwyO8pc") get() = (bootTime + SystemClock.elapsedRealtime()).milliseconds

    private companion object {
        /** The epoch time of the device's boot, taken once. */
        val bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime()
    }
}
