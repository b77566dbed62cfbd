/*
 * Passes push tokens to Adjust. On creation it requests the current token from the messaging
 * component, and on each refresh it forwards the new token. A null token is skipped in both paths,
 * and Adjust is given the context from the initializer's provider.
 */
package pellevan.saykit.feature.push

import com.adjust.sdk.Adjust
import com.google.firebase.messaging.FirebaseMessagingService
import pellevan.saykit.core.RunningSdk

class MessagingService : FirebaseMessagingService() {

    init {
        // Makes sure the service locator is initialized before the service is used.
        RunningSdk
    }

    override fun onCreate() {
        super.onCreate()
        val messaging = RunningSdk.messagingLazy.value
        messaging.requestToken(
            { token -> token?.let { Adjust.setPushToken(it, RunningSdk.adjustInitializerLazy.value.provider.context) } },
            {}
        )
    }

    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        if (token == null) return
        Adjust.setPushToken(token, RunningSdk.adjustInitializerLazy.value.provider.context)
    }
}
