/*
 * Base class for the ad tests. start() serves a config with MAX enabled, brings up an activity,
 * runs the Unity init and waits until the ad manager reports it is initialized. The helpers then
 * drive the main looper (waitFor, advance) and read what the SDK put out: analytics events from
 * the SayKit log tag and the messages UnityPlayer received.
 */
package pellevan.saykit.ads

import android.app.Activity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.unity3d.player.UnityPlayer
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import pellevan.bridge.unity.SayKitBridge
import pellevan.saykit.SayKit
import pellevan.saykit.SdkTest
import pellevan.saykit.core.DiComponent
import pellevan.saykit.core.LoggerImpl

/** Starts the SDK from Unity with an ads config and MAX's stand-in; events are read from the log. */
abstract class AdsTest : SdkTest() {
    protected lateinit var component: DiComponent
    protected lateinit var activity: Activity

    @Before
    fun logEvents() {
        // events() reads the log, so with logging off it would always return an empty list.
        LoggerImpl.shared.enabled = true
        ShadowLog.clear()
        // Clearing the log and the Unity messages lets each test see only its own output.
        UnityPlayer.messages.clear()
    }

    /** Starts with [adsSettings] (the fields of ads_settings) and [more] top-level config fields. */
    protected fun start(adsSettings: String, more: String = "") {
        // adsSettings is spliced after the MAX key, so it starts with a field and has no leading
        // comma. more follows the ads_settings object, so it must begin with a comma.
        serve("config/app-key.json", """{"ads_settings":{"maxsdk_enabled":1,"maxsdk_key":"key",$adsSettings}$more}""")
        // Robolectric's setup() takes the activity through create, start and resume, so the start
        // finds a visible activity.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        SayKitBridge.init("app-key", null)
        component = SayKit.component!!
        waitFor { component.adManagerImpl.isInitialized.value }
    }

    /** Runs the main thread and waits until [condition] holds. */
    protected fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Fails with "timed out" after 10 seconds instead of hanging. Each round runs the queued
        // main-thread work and then sleeps so background threads can progress.
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    /** Moves the SDK's clock on, as time passes in the game. */
    protected fun advance(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    /** The analytics events tracked so far, as JSON. */
    protected fun events(name: String): List<JsonObject> = ShadowLog.getLogsForTag("SayKit")
        .map { it.msg }
        .filter { it.startsWith("[Analytics] ") }
        .map { JsonParser.parseString(it.removePrefix("[Analytics] ")).asJsonObject }
        .filter { it["name"].asString == name }

    /** The messages Unity received for [method]. */
    protected fun unity(method: String): List<String> = UnityPlayer.messages.filter { it[1] == method }.map { it[2] }
}
