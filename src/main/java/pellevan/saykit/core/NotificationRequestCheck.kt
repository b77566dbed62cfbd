package pellevan.saykit.core

import pellevan.saykit.SayKit

/**
 * Calls [NotificationRequester.request] when the local config enables
 * the custom notification request.
 */
class NotificationRequestCheck {

    suspend fun run() {
        // The request runs only when the local config flag is true; otherwise this does nothing.
        if (checkConfig()) {
            NotificationRequester.request()
        }
    }

    private fun checkConfig(): Boolean {
        val config = SayKit.localConfig
        return config.customNotificationRequest
    }
}
