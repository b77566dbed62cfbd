/*
 * Asks the current activity for notification permission on API 33 and later. It returns early when
 * the SDK has no component yet or the permission is already granted, and it does not wait for the
 * player's answer.
 */
package pellevan.saykit.core

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pellevan.saykit.SayKit

/** Asks the player to allow notifications, where Android asks (13 and later) and until allowed. */
object NotificationRequester {
    /**
     * Passed with the request so the activity's permission result callback can tell this request
     * apart.
     */
    const val REQUEST_CODE = 0x5a4b

    suspend fun request() {
        if (Build.VERSION.SDK_INT < 33) return
        val component = SayKit.component ?: return
        val activity = component.activityProvider.awaitActivity()
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        component.logger.log("[NotificationRequester][request]")
        // requestPermissions is an Activity UI call, so it is switched to the main thread.
        withContext(Dispatchers.Main) {
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE)
        }
    }
}
