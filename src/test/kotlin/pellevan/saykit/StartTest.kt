package pellevan.saykit

import android.app.Activity
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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
        UnityPlayer.currentActivity = controller.get()

        SayKitBridge.init("app-key", """{"disableBanner":true,"overrideAnalyticSegment":3}""")
        val component = SayKit.component!!
        assertEquals("app-key", component.appKey)
        assertTrue(SayKit.localConfig.disableBanner)
        assertEquals(3, SayKit.localConfig.overrideAnalyticSegment)

        // The lifecycle observer is added on the main thread; then the activity comes to the front.
        ShadowLooper.idleMainLooper()
        controller.start()
        runBlocking { withTimeout(5_000) { component.appLifecycleState.isForeground.first { it == true } } }

        SayKitBridge.init("other-key", null)
        assertSame(component, SayKit.component)
    }
}
