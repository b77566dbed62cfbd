/*
 * Shows the popup only once a collector starts the flow and the activity is available; each
 * collection builds its own dialog.
 */
package pellevan.saykit.core

import android.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withContext

/**
 * The app-update popup on the game's activity. The flow emits when its button is clicked and ends
 * when the popup closes.
 */
class AppUpdateDialog(private val activityProvider: ActivityProvider) {
    fun show(title: String, text: String, buttonText: String): Flow<Unit> = callbackFlow {
        val activity = activityProvider.awaitActivity()
        // Built and shown on the main thread. AlertDialog buttons dismiss the dialog, so a press
        // sends Unit and then the dismiss listener closes the channel: the flow emits once and
        // completes.
        val dialog = withContext(Dispatchers.Main) {
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(buttonText) { _, _ -> trySend(Unit) }
                .setOnDismissListener { channel.close() }
                .show()
        }
        awaitClose { activity.runOnUiThread { dialog.dismiss() } }
    }
}
