/*
 * Checks Firebase push wiring. The manifest declares MessagingService for the messaging event, the
 * token Firebase holds at start reaches Adjust, and each new token passed to the service replaces
 * Adjust's push token. It also checks that the game's experiment device id is trimmed and that a
 * blank one clears it.
 */
package pellevan.saykit.features

import android.content.Intent
import com.adjust.sdk.Adjust
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.SayKit
import pellevan.saykit.feature.push.MessagingService

@RunWith(RobolectricTestRunner::class)
class PushTest : FeatureTest() {
    @Test
    fun theMessagingServiceIsDeclaredAndHandsEachTokenToAdjust() {
        // Limits the query to the app's own package, so only services the app declares count.
        val declared = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertTrue(declared.any { it.serviceInfo.name == MessagingService::class.java.name })

        start()
        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        var token: String? = null
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token = it }
        // Adjust already holds the token Firebase reports at start.
        assertEquals(token, Adjust.pushToken)
        service.onNewToken("new-token")
        assertEquals("new-token", Adjust.pushToken)
    }

    @Test
    fun theGamesExperimentDeviceIdIsKeptTrimmed() {
        start()
        SayKit.setExperimentDeviceId("  edid-1 ")
        until { SayKit.experimentDeviceId.edid == "edid-1" }
        SayKit.setExperimentDeviceId("   ")
        // A value of only spaces clears the id to null.
        until { SayKit.experimentDeviceId.edid == null }
    }
}
