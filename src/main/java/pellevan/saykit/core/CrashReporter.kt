/*
 * Wraps the Crashlytics singleton. The companion object extends the class itself, so the name
 * CrashReporter can be used directly as the shared instance, as DiComponent does.
 */
package pellevan.saykit.core

import com.google.firebase.crashlytics.FirebaseCrashlytics

/** Reports failures to Crashlytics; the companion is the process-wide reporter. */
open class CrashReporter : CrashReporterProvider {
    @JvmField
    val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()

    override fun getCrashlytics(): FirebaseCrashlytics = crashlytics

    fun recordException(throwable: Throwable) = crashlytics.recordException(throwable)

    /** Logs where the failure happened, then records it. */
    fun trackException(message: String, throwable: Throwable) {
        // The message is logged first, so it is attached to the report recorded next.
        crashlytics.log(message)
        crashlytics.recordException(throwable)
    }

    companion object : CrashReporter()
}
