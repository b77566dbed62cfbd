/*
 * Checks the start sequence run by SayKit.init: the order of init states, the events each step
 * records and the services it brings up. Each test serves a remote config built from runtime and
 * settings JSON and starts the SDK on a fresh activity. It then waits for saykit_loaded, the event
 * marking that the start is over, before reading anything. The states list gathers every state
 * passed to the init callback, so its order is the order of the steps.
 */
package pellevan.saykit.core

import com.facebook.appevents.AppEventsLogger
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.SayKit
import pellevan.saykit.SayKitConfig
import pellevan.saykit.SayKitInitState
import pellevan.saykit.features.FeatureTest

@RunWith(RobolectricTestRunner::class)
class InitializerTest : FeatureTest() {
    /**
     * Filled by the init callback and read after the start has finished.
     */
    private val states = mutableListOf<SayKitInitState>()

    private fun init(runtime: String, settings: String = "{}", config: SayKitConfig = SayKitConfig()): DiComponent {
        // The two arguments are placed into {"runtime":...,"settings":...} as they are, so each
        // must itself be JSON.
        serve("config/app-key.json", """{"runtime":$runtime,"settings":$settings}""")
        // Facebook's recorded events are cleared first so only this start's events are checked.
        AppEventsLogger.events.clear()
        game = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup()
        SayKit.init(game.get(), "app-key", config, "game-session") { states += it }
        val component = SayKit.component!!
        until { events(component, "saykit_loaded").isNotEmpty() }
        return component
    }

    /**
     * single() fails the test if the event is missing or was tracked more than once.
     */
    private fun one(component: DiComponent, name: String): JsonObject = events(component, name).single()

    @Test
    fun theStartRunsEveryStepInOrderAndRecordsItsEvents() {
        val component = init(
            runtime = """{"debugMode":true}""",
            settings = """{"anr_service_enabled":1,"anr_service_type":2,"anr_service_timeout":5}""",
            config = SayKitConfig(overrideAnalyticSegment = 3, disableBilling = true),
        )

        // RemoteConfig is reported twice in the sequence.
        assertEquals(
            listOf("Platform", "RemoteConfig", "RemoteConfig", "Consent", "Idfa", "Gdpr", "Done"),
            states.map { it.name },
        )
        for (name in listOf("sk_start", "sk_initialized", "sk_start_init", "android_build", "language", "play_store", "device_info", "debug")) {
            one(component, name)
        }
        // sk_version_native is missing when the config download fails, as the next test shows.
        assertEquals("1.0.0", one(component, "sk_version_native").get("extra").asString)
        // overrideAnalyticSegment = 3 appears as the value of override_segment and inside
        // app_start's extra, whose extra2 carries the session id given to init.
        assertEquals(3, one(component, "override_segment").get("value").asInt)
        assertTrue(one(component, "app_start").get("extra").asString.contains("overrideAnalyticSegment=3"))
        assertEquals("game-session", one(component, "app_start").get("extra2").asString)
        assertEquals(1, one(component, "saykit_loaded").get("value2").asInt)
        // The parts it brings up: billing off as the game asks, the ANR watch, Facebook.
        assertFalse(component.billingComponent.manager.active)
        // anr_service_enabled = 1 in the settings starts the ANR service.
        assertTrue(component.initServices.anrService.running)
        assertTrue(AppEventsLogger.events.containsAll(listOf("fb_mobile_activate_app", "fb_mobile_first_app_launch")))
        assertTrue(CrashReporter.crashlytics.collectionEnabled)
        assertEquals("1.0.0", CrashReporter.crashlytics.customKeys["saypromo_version"])
    }

    @Test
    fun aFailedDownloadIsReportedAndTheStartGoesOn() {
        // No config is served, so the download fails; the localizations are not served either.
        game = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup()
        SayKit.init(game.get(), "app-key") { states += it }
        val component = SayKit.component!!
        until { events(component, "saykit_loaded").isNotEmpty() }

        val reported = events(component, "sk_exception").map { it.get("extra").asString }
        // The failed download is tracked as sk_exception naming where it happened, and the state
        // list still ends at Done.
        assertTrue(reported.contains("[Initializer][loadRemoteConfig]"))
        assertTrue(events(component, "sk_version_native").isEmpty())
        assertEquals(SayKitInitState.Done, states.last())
    }

    @Test
    fun theRevenueSumIsSentEveryNSessionsAndTheExitOfTheLastRunIsRecorded() {
        val preferences = app.getSharedPreferences("saykit", android.content.Context.MODE_PRIVATE)
        // A stored revenue sum of 2.5 and a session count of 1, with the runtime asking for the
        // sum every 2 sessions, make this start send fb_cpm_sum "2.5" and reset the stored sum to
        // 0.
        preferences.edit()
            .putFloat(FacebookAdRevenue.prefsKey, 2.5f)
            .putInt("sk_session_count", 1)
            .putString("SAYKIT_LAST_APP_SESSION", "start")
            .putString("SAYKIT_LAST_TIME", "end")
            .commit()
        val component = init(runtime = """{"fb_purchase_ads_revenue":1,"fb_purchase_ads_revenue_session":2}""")

        assertEquals("2.5", one(component, "fb_cpm_sum").get("extra").asString)
        assertEquals(0f, preferences.getFloat(FacebookAdRevenue.prefsKey, -1f))
        // The last run's session and end time, kept in SAYKIT_LAST_APP_SESSION and
        // SAYKIT_LAST_TIME, come back as label and label3 of sk_app_exit.
        val exit = one(component, "sk_app_exit")
        assertEquals("start", exit.get("label").asString)
        assertEquals("end", exit.get("label3").asString)
        // Not the first launch: no first-launch event, and no debug or segment events.
        assertFalse(AppEventsLogger.events.contains("fb_mobile_first_app_launch"))
        assertTrue(events(component, "debug").isEmpty() && events(component, "override_segment").isEmpty())
        // The settings here are empty, so the ANR service stays off.
        assertFalse(component.initServices.anrService.running)
    }
}
