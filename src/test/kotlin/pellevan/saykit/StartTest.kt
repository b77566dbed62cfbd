/*
 * Checks the Unity entry point. SayKitBridge.init builds the SayKit container from an app key and
 * a JSON local config, which fills SayKit.localConfig. The start then adds a lifecycle observer,
 * and the container's appLifecycleState follows the activity once it comes to the front. A second
 * init with another key and no config leaves the first container in place.
 */
package pellevan.saykit

import android.app.Activity
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import pellevan.bridge.unity.SayKitBridge

@RunWith(RobolectricTestRunner::class)
class StartTest : SdkTest() {
    @Test
    fun unityInitStartsTheContainerAndFollowsTheForeground() {
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        // Set before init so the start has a current activity from the Unity side.
        UnityPlayer.currentActivity = controller.get()

        SayKitBridge.init("app-key", """{"disableBanner":true,"overrideAnalyticSegment":3}""")
        val component = SayKit.component!!
        assertEquals("app-key", component.appKey)
        assertTrue(SayKit.localConfig.disableBanner)
        assertEquals(3, SayKit.localConfig.overrideAnalyticSegment)

        // The start adds the lifecycle observer on the main thread before it reaches RemoteConfig;
        // then the activity comes to the front.
        val until = System.currentTimeMillis() + 5_000
        // Polls for at most 5 seconds, idling the main looper each round so work the start posts
        // there runs. Starting the activity before the observer is added would leave isForeground
        // unchanged.
        while (UnityPlayer.messages.none { it[2] == "RemoteConfig" } && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        // create() alone does not bring the activity to the foreground; start() moves it to
        // started, and idling delivers that change to the observer.
        controller.start()
        ShadowLooper.idleMainLooper()
        assertEquals(true, component.appLifecycleState.isForeground.value)

        // assertSame checks identity, so a container rebuilt with equal fields would still fail
        // here.
        SayKitBridge.init("other-key", null)
        assertSame(component, SayKit.component)
    }
}
