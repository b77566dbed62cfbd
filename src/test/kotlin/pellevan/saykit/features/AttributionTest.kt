/*
 * Drives attribution through a game start. Adjust is given a preset attribution, the SDK starts
 * Adjust with the game's token, and AttributionManager decides from the network and the Facebook
 * referrer whether the user is smart. With attributionConfigUpdate on, the attribution is also
 * posted to the server, and the server's answer can ask for a config reload. Each test relies on
 * FeatureTest having reset Adjust and the static attribution and smart-user flags beforehand.
 */
package pellevan.saykit.features

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.SayKitConfig
import pellevan.saykit.core.AttributionManager
import pellevan.saykit.core.RemoteConfigStore
import pellevan.saykit.core.SmartUserUtils

@RunWith(RobolectricTestRunner::class)
class AttributionTest : FeatureTest() {
    /**
     * Builds the attribution Adjust reports. The tracker token is fixed so the stored copy can be
     * found by it.
     */
    private fun attribution(network: String, fbInstallReferrer: String? = null) = AdjustAttribution().apply {
        this.network = network
        this.trackerToken = "tracker"
        this.fbInstallReferrer = fbInstallReferrer
    }

    @Test
    fun theStartRunsAdjustThenStoresPostsAndReloadsTheConfigAsTheServerAsks() {
        serve("attribution/answer.json", """{"reloadConfig":1}""")
        Adjust.attribution = attribution("Organic")
        val component = start(config = SayKitConfig(attributionConfigUpdate = true, enableSmartInterstitials = true))

        // reloadConfig 1 in the server's answer makes the SDK fetch the config a second time, so
        // two config requests mean the reload happened.
        until { server.attributions.size == 1 && server.received.count { it.path == "/config/app-key" } == 2 }
        assertEquals("game-token", Adjust.config.appToken)
        assertEquals("production", Adjust.config.environment)
        assertTrue(Adjust.config.externalDeviceId.isNotEmpty())
        val posted = server.attributions.single()
        assertEquals("app-key", posted.get("app_key").asString)
        // A request_count of 1 shows the attribution was posted once.
        assertEquals(1, posted.get("request_count").asInt)
        assertEquals("Organic", posted.getAsJsonObject("attribution").get("network").asString)
        assertTrue(component.attributionPrefs.store.value!!.contains("\"trackerToken\":\"tracker\""))
        assertTrue(AttributionManager.attributionFinished)
        // An organic install without a Facebook referrer is a smart user.
        assertTrue(SmartUserUtils.isSmartUser)
        until { events(component, "sk_smart_user").isNotEmpty() && events(component, "adjust_id").isNotEmpty() }
        until { Adjust.resumed }
    }

    @Test
    fun aSmartUserIsAnOrganicInstallWithoutAFacebookReferrerOrAnUntrustedDevice() {
        // The start's own check is over first: the stand-in's install is organic.
        val component = start(config = SayKitConfig(enableSmartInterstitials = true))
        until { AttributionManager.attributionFinished }
        // Clears the flag, feeds one attribution straight to AttributionManager, and returns what
        // it decided, so each call is judged on its own.
        fun smart(attribution: AdjustAttribution): Boolean {
            SmartUserUtils.isSmartUser = false
            runBlocking { AttributionManager.onAdjustAttributionChanged(attribution) }
            return SmartUserUtils.isSmartUser
        }
        assertTrue(smart(attribution("Organic")))
        assertFalse(smart(attribution("Organic", fbInstallReferrer = "fb")))
        // The Untrusted Devices network counts as smart even when a Facebook referrer is present.
        assertTrue(smart(attribution("Untrusted Devices", fbInstallReferrer = "fb")))
        assertFalse(smart(attribution("Facebook Installs")))
        // Without config updates nothing is posted, and the wait is over.
        assertTrue(server.attributions.isEmpty() && AttributionManager.attributionFinished)

        // disable_smart in the reloaded runtime turns the smart result off even for an organic
        // install.
        serve("config/app-key.json", """{"runtime":{"disable_smart":1}}""")
        runBlocking { RemoteConfigStore.reload() }
        assertFalse(smart(attribution("Organic")))
        until { events(component, "sk_smart_user").size == 3 }
    }
}
