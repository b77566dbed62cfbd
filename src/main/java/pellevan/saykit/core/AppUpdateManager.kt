/*
 * Shows an app-update dialog with localized title, text and button, logging and sending an
 * analytics event first. checkForUpdate starts show in the SDK scope and returns at once, while
 * show suspends until the dialog's flow ends, handing each emission to AppUpdateDialogCollector.
 */
package pellevan.saykit.core

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

internal class AppUpdateManager(
    @JvmField val dependencies: SdkContext,
) : AppUpdateSource by dependencies, AppUpdateSink {
    // The start's name for the container.
    val services: SdkContext get() = dependencies

    /** Shows the popup without holding up the caller, which goes on while it is open. */
    fun checkForUpdate() {
        dependencies.scope.launch {
            try {
                show()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the scope can still cancel this coroutine; any other
                // failure is only logged.
                throw e
            } catch (e: Throwable) {
                logger.log("[AppUpdateManager][checkForUpdate]", e)
            }
        }
    }

    suspend fun show() {
        logger.log("[AppUpdateManager][show]")
        analytics.sendEvent("sk_app_update_popup_show")

        appUpdateDialog
            .show(
                title = localization.getText("sk_app_update_title"),
                text = localization.getText("sk_app_update_text"),
                buttonText = localization.getText("sk_app_update_btn"),
            )
            .collect(AppUpdateDialogCollector(this))
    }
}
