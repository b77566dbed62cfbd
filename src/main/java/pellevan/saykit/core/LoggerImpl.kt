/*
 * Writes SDK log lines to Android's Log under one tag; the shared instance backs Logger's
 * companion for the whole process.
 */
package pellevan.saykit.core

import android.util.Log

/**
 * Writes to Android's log under one tag while [enabled]; errors are written even when it is off.
 */
class LoggerImpl(private val tag: String = "SayKit") : Logger {
    override var enabled: Boolean = false

    override fun log(message: String) {
        if (enabled) Log.d(tag, message)
    }

    override fun log(message: String, throwable: Throwable?) {
        // Writes whether or not enabled is set, so a line with a throwable always reaches the log
        // at error level.
        Log.e(tag, message, throwable)
    }

    companion object {
        /** The one log of the process, which the container and [Logger]'s companion share. */
        @JvmField
        val shared = LoggerImpl()
    }
}
