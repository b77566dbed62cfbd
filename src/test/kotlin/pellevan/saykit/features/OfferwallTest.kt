/*
 * Checks the offerwall after a start with sk_ofw_type 1. The SDK fetches credited rewards from the
 * server and passes each one to the game's callback as JSON text. showOfferwall opens
 * OfferwallActivity, whose web view loads the server's page with the app key, device id and
 * placement. The SDK marks the offerwall as shown while the page is up, starts no second one, and
 * clears the mark once the page closes and is destroyed.
 */
package pellevan.saykit.features

import android.webkit.WebView
import com.google.gson.JsonParser
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pellevan.saykit.R
import pellevan.saykit.SayKit
import pellevan.saykit.core.DeviceInfoImpl
import pellevan.saykit.feature.offerwall.OfferwallActivity

@RunWith(RobolectricTestRunner::class)
class OfferwallTest : FeatureTest() {
    /**
     * Synchronized because the reward callback may run off the test thread.
     */
    private val rewards: MutableList<String> = Collections.synchronizedList(mutableListOf())

    @Test
    fun theStartHandsOverCreditedRewardsAndThePageItsOwnUntilClosed() {
        serve("offerwall/rewards.json", """[{"id":"r1","coins_count":5}]""")
        val component = start("""{"sk_ofw_type":1}""")
        SayKit.setOfferwallRewardReceivedCallback { rewards.add(it) }
        // The rewards are fetched on prepare and handed over five seconds later.
        until { server.received.any { it.path == "/offerwall/rewards" } }
        Thread.sleep(5_000)
        until { rewards.size == 1 }
        assertEquals("r1", JsonParser.parseString(rewards[0]).asJsonObject.get("id").asString)

        SayKit.showOfferwall("shop", true)
        until { shadowOf(app).peekNextStartedActivity() != null }
        // The SDK only starts an intent, so the test builds the activity from the intent it peeked
        // at.
        val controller = Robolectric.buildActivity(OfferwallActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val page = controller.get()
        val web = page.findViewById<WebView>(R.id.sk_offerwall_web_view)
        // The true passed to showOfferwall appears in the URL as no_ads=1.
        assertEquals("${server.baseUrl}/offerwall?app_key=app-key&device_id=${(component.deviceInfo as DeviceInfoImpl).deviceId}&placement=shop&no_ads=1", shadowOf(web).lastLoadedUrl)
        assertTrue(component.sdkState.offerwallShown)

        // Only one offerwall shows at a time.
        SayKit.showOfferwall("shop", false)
        // A reward the page submits is passed on without its surrounding spaces.
        page.submitQuery(""" {"id":"r2"} """)
        until { rewards.size == 2 }
        assertEquals("""{"id":"r2"}""", rewards[1])
        assertEquals(null, shadowOf(app).peekNextStartedActivity())

        page.findViewById<android.view.View>(R.id.sk_offerwall_close).performClick()
        until { page.isFinishing }
        controller.pause().stop().destroy()
        // The mark is cleared after the close button finishes the page and the activity is
        // destroyed.
        assertFalse(component.sdkState.offerwallShown)
    }
}
