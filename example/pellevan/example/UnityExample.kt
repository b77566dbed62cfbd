package pellevan.example

import android.app.Activity
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import pellevan.bridge.unity.SayKitBridge
import pellevan.saykit.SayKit

/**
 * Plays Unity's part under Robolectric: starts the game's activity, calls the bridge as Unity
 * would and prints what Unity and the game hear back. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class UnityExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).create()
        UnityPlayer.currentActivity = activity.get()

        println("[example] SayKitBridge.init(\"example-app\", {\"disableBilling\":true})")
        SayKitBridge.init("example-app", """{"disableBilling":true}""")
        ShadowLooper.idleMainLooper()
        activity.start().resume()

        val component = SayKit.component!!
        println("[example] app key: ${component.appKey}, config disableBilling=${SayKit.localConfig.disableBilling}")
        println("[example] connected: ${component.connectionMonitor.connectionState.value}")
        println("[example] in foreground: ${component.appLifecycleState.isForeground.value}")
        activity.pause().stop()
        ShadowLooper.idleMainLooper()
        println("[example] after the activity stops, in foreground: ${component.appLifecycleState.isForeground.value}")

        UnityPlayer.messages.forEach { (obj, method, payload) -> println("[unity] $obj.$method($payload)") }
    }
}
