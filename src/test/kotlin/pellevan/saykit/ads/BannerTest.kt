/*
 * Tests the banner through the banner controller. startBanner records every controller event, and
 * fetches() reduces the recorded fetches to pairs of ad unit and floor. shown() returns the
 * current banner view only while it is attached. One test covers loading over floors, placement in
 * the content view, Unity callbacks and hiding. The other covers the refresh timer reloading with
 * a floor taken from the banner's revenue.
 */
package pellevan.saykit.ads

import android.view.View
import java.util.Collections
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.bridge.unity.SayKitBridge
import pellevan.saykit.SayKit
import pellevan.saykit.core.BannerFetchEvent
import pellevan.saykit.core.BannerLoadErrorEvent

@RunWith(RobolectricTestRunner::class)
class BannerTest : AdsTest() {
    /**
     * Synchronized because the collector adds from the app scope while the test thread reads.
     */
    private val loads = Collections.synchronizedList(mutableListOf<Any>())

    private fun startBanner(adsSettings: String) {
        start(adsSettings)
        // UNDISPATCHED runs the collector up to its first suspension at once, so it is subscribed
        // before showBanner can emit.
        component.appScope.launch(start = CoroutineStart.UNDISPATCHED) { component.bannerController.events.collect { loads.add(it) } }
    }

    private fun shown(): View? = component.bannerController.currentBanner.value?.view?.takeIf { it.parent != null }

    private fun fetches() = loads.filterIsInstance<BannerFetchEvent>().map { it.adUnitId to it.floor }

    @Test
    fun theBannerLoadsOverItsFloorsShowsAtTheBottomTellsUnityAndHides() {
        startBanner(""""maxsdk_banner_ids":["bid-cpm2","base"],"maxsdk_banner_floor":["3","1.5"]""")

        SayKitBridge.showBanner()
        waitFor { shown() != null && loads.size == 6 }

        // The base unit loads unfloored; the bidding unit walks its floors until one fills.
        assertEquals(listOf("base" to null, "bid-cpm2" to 3f, "bid-cpm2" to 1.5f), fetches())
        // Only the floor-3 request failed. The 1.5 request filled, so the walk stopped there.
        assertEquals(listOf(3f), loads.filterIsInstance<BannerLoadErrorEvent>().map { it.floor })
        // The banner is attached to the activity's content view.
        assertEquals(activity.findViewById<View>(android.R.id.content), shown()!!.parent)
        waitFor { unity("OnAdRevenuePaid").isNotEmpty() }
        // Each callback arrives exactly once and names the Banner format.
        listOf("OnAdDisplayed", "OnAdShown", "OnAdRevenuePaid").forEach { assertTrue(it, unity(it).single().contains("\"format\":\"Banner\"")) }

        val view = shown()!!
        SayKit.hideBanner()
        // Waits on the view captured earlier, since shown() turns null as soon as it is detached.
        waitFor { view.parent == null }
    }

    @Test
    fun onItsTimerTheBannerReloadsFlooredAtItsRevenueAndUnflooredWhenThatDoesNotFill() {
        startBanner(""""maxsdk_banner_id":"base","banner_refresh_timeout":1,"banner_floor_coef":2.0""")

        SayKit.showBanner()
        waitFor { shown() != null }
        val first = shown()!!
        // banner_refresh_timeout 1 makes the reload come around within the wait; a different view
        // marks the reload as done.
        waitFor { shown().let { it != null && it !== first } }

        // Revenue 0.001 × coefficient 2 × 1000 asks for cpm 2, which the unit (cpm 1) does not fill.
        assertEquals(listOf("base" to null, "base" to 2f, "base" to null), fetches())
        assertNotSame(first, shown())
        // The replaced view is detached after the new one is in place.
        waitFor { first.parent == null }
    }
}
