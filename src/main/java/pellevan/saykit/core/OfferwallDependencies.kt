/*
 * Collects what the offerwall's manager needs from the container, plus a helper that starts work
 * on the shared scope.
 */
package pellevan.saykit.core

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** What the offerwall's manager takes from the container. */
internal interface OfferwallDependencies {
    val scope: CoroutineScope
    val offerwall: Offerwall
    val loggerProvider: SdkLogger
    val settingsProvider: SettingsProvider
    val sdkState: SdkState
    val platformProvider: PlatformProvider
    val context: Context
    val activityProvider: ActivityProvider

    /** Runs [block] on [scope], without waiting for it. */
    fun runTask(block: suspend () -> Unit) {
        // Returns at once; a failure inside block is handled by the scope, not reported to the
        // caller.
        scope.launch { block() }
    }
}
