/*
 * Shows a cancelable alert dialog on the current activity, with the title, message and single
 * button taken from resource ids, and returns success or the caught failure as a Result. It first
 * waits for an activity from the activity tracker. It then builds, styles and shows the dialog
 * inside runCatching, and logs any error before returning it.
 */
package pellevan.saykit.core

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowCompat

internal class ShowDialogJob(
    private val presenter: DialogHostImpl,
    private val titleRes: Int,
    private val messageRes: Int,
    private val buttonRes: Int,
) {
    suspend operator fun invoke(): Result<Unit> {
        val tracker = presenter.dependencies.getActivityTracker()
        val activity = tracker.currentActivity.awaitValue()

        val result = runCatching {
            val dialog = AlertDialog
                .Builder(
                    activity,
                    androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert
                )
                .setCancelable(true)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(buttonRes, ::dismissDialog)
                .create()
                .apply {
                    window?.let { WindowStyler.style(it) }
                    // Lets the dialog window draw edge to edge instead of being inset by the
                    // system bars.
                    window?.let { WindowCompat.setDecorFitsSystemWindows(it, false) }
                }
            dialog.show()
        }
        result.exceptionOrNull()?.let { error ->
            Log.error(presenter.dependencies.getLogger(), "DialogPresenter", "showMessageWithKeys", error)
        }
        return result
    }

    companion object {
        private fun dismissDialog(dialogInterface: DialogInterface, id: Int) {
            try {
                // Any exception thrown by dismiss is swallowed, so a button click cannot crash the
                // app.
                dialogInterface.dismiss()
            } catch (_: Throwable) {
            }
        }
    }
}
