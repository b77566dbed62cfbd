/*
 * Checks the remote config path from start to finish. SayKit.init downloads the app key's config
 * from the test server, saves it under the app's files dir, loads and activates it into
 * RemoteConfigStore.config, and then calls the game's update callback. A second test drives
 * ConfigJson.mergeRemoteConfig directly to pin down how each config section combines with what is
 * already held, and checks that toJson output merges back unchanged. The third test calls
 * RemoteConfigStore.download twice to show that a body that fails to parse throws and leaves the
 * saved file as it was.
 */
package pellevan.saykit.core

import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.SayKit
import pellevan.saykit.SdkTest

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest : SdkTest() {
    @Test
    fun theStartDownloadsSavesLoadsAndActivatesTheConfigThenTellsTheGame() {
        serve(
            "config/app-key.json",
            """{"ads_settings":{"maxsdk_key":" key ","banner_floor_coef":"1.5"},
               "runtime":{"analytics_batch_size":7},"game_settings":{"level":3}}""",
        )
        // The callback completes this deferred, so await returns only once the downloaded config
        // has been activated. It is set before init so the callback is already in place when the
        // first activation runs.
        val updated = CompletableDeferred<Unit>()
        SayKit.setRemoteConfigUpdatedCallback { updated.complete(Unit) }

        SayKit.init(app, "app-key")
        await(updated)

        val config = RemoteConfigStore.config
        // The served maxsdk_key had spaces around it and banner_floor_coef was a string, so these
        // checks show that the key is trimmed and the number is parsed from text.
        assertEquals("key", config.ads_settings.maxsdk_key)
        assertEquals(1.5f, config.ads_settings.banner_floor_coef)
        assertEquals(7, config.runtime.analytics_batch_size)
        assertEquals("""{"level":3}""", SayKit.gameSettings)
        // The request path drops the .json of the served file name, and the query carries only the
        // app's version name.
        val request = server.received.single { it.path == "/config/app-key" }
        assertEquals("version=${pellevan.shared.common.AppInfo(app).version.name}", request.query)
        assertTrue(File(app.filesDir, "saykit/remote_config.json").readText().contains("\"maxsdk_key\":\"key\""))
    }

    @Test
    fun aDownloadMergesIntoTheSavedConfigByTheSectionRules() {
        val config = RemoteConfig()
        ConfigJson.mergeRemoteConfig(
            config,
            """{"ads_places":[{"place":"a","group":"g1","status":"on"},{"place":"b","group":"g1","status":"off"}],
               "ads_groups":[{"group":"g1","smart":1,"skip_after_start":30}],
               "ads_settings":{"interstitial_timeout":20,"maxsdk_key":"k1"},
               "runtime":{"segment":4,"sk_ofw_type":1},"settings":{"anr_service_enabled":1}}""",
        )
        // The second download repeats place a under g2, adds place c, sends a key of only spaces,
        // and sends a runtime that holds only segment.
        ConfigJson.mergeRemoteConfig(
            config,
            """{"ads_places":[{"place":"a","group":"g2","status":"disabled"},{"place":"c","group":"g2","status":"on"}],
               "ads_settings":{"maxsdk_key":"   "},"runtime":{"segment":5}}""",
        )

        // Places are replaced by place and new ones appended; ads_settings is patched field by
        // field; runtime is replaced whole.
        assertEquals(listOf("b" to "g1", "a" to "g2", "c" to "g2"), config.ads_places.map { it.place to it.group })
        // Place a takes the status from the second download, so an entry for an existing place
        // replaces it whole.
        assertTrue(config.findAdsPlace("a")!!.status is AdStatusDisabled)
        assertEquals(20, config.ads_settings.interstitial_timeout)
        // A key of only spaces ends as null. interstitial_timeout from the first download survives
        // because the second download did not name it.
        assertNull(config.ads_settings.maxsdk_key)
        assertEquals(5, config.runtime.segment)
        // sk_ofw_type falls back to 0 because the second runtime replaced the first one whole.
        assertEquals(0, config.runtime.sk_ofw_type)
        assertEquals(1, config.settings.anr_service_enabled)
        // Either the default group or g1 is used, so the check holds whichever group the merge
        // treats as the default.
        val group = config.findDefaultAdsGroup() ?: config.findAdsGroup("g1")!!
        assertTrue(group.smartEnabled.value)
        assertEquals(30L, group.skipAfterStart.value.inWholeSeconds)

        // What toJson writes merges back into the same config.
        val copy = RemoteConfig()
        // Merging the written text into a fresh RemoteConfig and writing it again must give
        // identical text. This means every field toJson writes is one that mergeRemoteConfig reads
        // back.
        ConfigJson.mergeRemoteConfig(copy, ConfigJson.toJson(config))
        assertEquals(ConfigJson.toJson(config), ConfigJson.toJson(copy))
    }

    @Test
    fun aConfigThatDoesNotParseFailsTheDownloadAndKeepsTheSavedOne() {
        serve("config/app-key.json", """{"runtime":{"segment":2}}""")
        // Calling download directly skips init, so a component is set by hand first.
        SayKit.component = pellevan.saykit.core.DiComponent(app, "app-key")
        runBlocking { RemoteConfigStore.download("app-key", "1") }
        val saved = File(app.filesDir, "saykit/remote_config.json").readText()

        serve("config/app-key.json", """{"runtime":""")
        // The truncated body makes download throw, and runCatching keeps the exception so its type
        // can be checked.
        val failure = runCatching { runBlocking { RemoteConfigStore.download("app-key", "1") } }.exceptionOrNull()

        assertTrue(failure is com.google.gson.JsonParseException)
        assertEquals(saved, File(app.filesDir, "saykit/remote_config.json").readText())
        // Loading and activating after the failure still gives segment 2 from the first download.
        runBlocking { RemoteConfigStore.load(); RemoteConfigStore.activate() }
        assertEquals(2, RemoteConfigStore.config.runtime.segment)
        assertFalse(File(app.filesDir, "saykit/remote_config.json.tmp").exists())
    }
}
