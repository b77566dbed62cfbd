/*
 * Tests the analytics pipeline against the test server. Events are kept in a SQLite store, and
 * analyticsEventsHandler sends them on a timer, on a count of new events, or in batches.
 * component() serves a runtime section and activates it, online() gives the active network an
 * internet Wi-Fi connection, and until() polls while idling the main looper. Other tests cover
 * events recorded before the store is ready, a failed send, a failed delete, a deferred answer, an
 * old database being carried over and the built-in trackers.
 */
package pellevan.saykit.core

import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import pellevan.saykit.SayKit
import pellevan.saykit.SdkTest

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest : SdkTest() {
    private fun online() {
        // Reports internet capability over Wi-Fi on the active network, so the handler sees a
        // connection.
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, caps)
    }

    private fun until(condition: suspend () -> Boolean) = runBlocking {
        // The main looper runs meanwhile: the start tells the game of its states on it.
        withTimeout(10_000) { while (!condition()) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); delay(20) } }
    }

    /** A container whose analytics run with [runtime] as the config's runtime section. */
    private fun component(runtime: String): DiComponent {
        serve("config/app-key.json", """{"runtime":$runtime}""")
        return DiComponent(app, "app-key").also {
            // Set as SayKit.component before the config steps run.
            SayKit.component = it
            // Download, load and activate run in this order so that the served runtime values
            // become the active config.
            runBlocking { RemoteConfigStore.download("app-key", "1"); RemoteConfigStore.load(); RemoteConfigStore.activate() }
        }
    }

    private fun names(component: DiComponent) = runBlocking {
        component.analyticsStorage.getEvents(emptyList(), 1000).map { it.payload.decodeToString() }
    }

    @Test
    fun eventsAreStoredFromTheStartAndSentOnTheTimer() {
        online()
        component("""{"analytics_timer_interval":0.2}""")
        // Cleared so that SayKit.init builds its own container, using the config component()
        // already downloaded.
        SayKit.component = null
        SayKit.init(app, "app-key")
        val component = SayKit.component!!
        repeat(3) { component.eventTracker.track("game_event", value = it) }

        // analytics_timer_interval 0.2 lets the timer send within the wait.
        until { server.events.count { it.get("name").asString == "game_event" } == 3 }
        // The store empties only after the send has succeeded.
        until { component.analyticsStorage.getEventsCount() == 0 }
        val sent = server.events.first { it.get("name").asString == "game_event" }
        // Each sent event carries both time and time_ms.
        assertTrue(sent.has("time") && sent.has("time_ms"))
        assertTrue(server.received.any { it.path == "/events" && it.body.contains("\"app_key\":\"app-key\"") })
    }

    @Test
    fun eventsRecordedBeforeTheStorageIsReadyAreWrittenOnceItIs() {
        val component = DiComponent(app, "app-key")
        val storage = component.analyticsStorage
        runBlocking {
            storage.addEvent("""{"name":"early"}""")
            // Before initialize the event is held outside the store, so the count is 0; initialize
            // writes it.
            assertEquals(0, storage.getEventsCount())
            storage.initialize()
            assertEquals(1, storage.getEventsCount())
            // removeEvents returns true when it deletes rows and false for an empty id list.
            assertTrue(storage.removeEvents(storage.getEvents(emptyList(), 10).map { it.id }))
            assertFalse(storage.removeEvents(emptyList()))
            assertEquals(0, storage.getEventsCount())
        }
    }

    @Test
    fun theTenthNewEventSendsAndAFullBatchIsFollowedByTheNext() {
        online()
        val component = component("""{"analytics_batch_size":2,"analytics_batch_delay":0}""")
        runBlocking {
            component.analyticsStorage.initialize()
            // Five events with batch size 2 take three sends: 2, 2 and 1, since a full batch is
            // followed by the next.
            repeat(5) { component.analyticsStorage.addEvent("""{"name":"e$it"}""") }
        }
        // Reading the property is enough to start sending, which leads to the three /events
        // requests awaited next.
        component.analyticsEventsHandler
        // The start's sends are over before the new events are counted.
        until { server.received.count { it.path == "/events" } == 3 && component.analyticsStorage.getEventsCount() == 0 }
        Thread.sleep(200)
        // Nine NewEvent triggers with nothing stored send nothing, so the count stays at 3.
        runBlocking { repeat(9) { component.analyticsEventsHandler.handleEvents(SyncTrigger.NewEvent) } }
        assertEquals(3, server.received.count { it.path == "/events" })
        runBlocking { component.analyticsStorage.addEvent("""{"name":"e5"}""") }
        // The tenth trigger, now with e5 stored, sends it.
        runBlocking { component.analyticsEventsHandler.handleEvents(SyncTrigger.NewEvent) }
        until { server.events.any { it.get("name").asString == "e5" } }
        until { component.analyticsStorage.getEventsCount() == 0 }
        assertEquals(setOf("e0", "e1", "e2", "e3", "e4", "e5"), server.events.map { it.get("name").asString }.toSet())
    }

    @Test
    fun aFailedSendKeepsTheEventsAndAFailedDeleteIsNotSentAgain() {
        online()
        // A trigger count of 1 means a single stored event starts a send.
        val component = component("""{"analytics_events_trigger_count":1}""")
        val storage = component.analyticsStorage
        runBlocking { storage.initialize(); storage.addEvent("""{"name":"kept"}""") }
        server.close()
        val crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
        crashlytics.logs.clear()
        component.analyticsEventsHandler
        // The failure shows up as the handleFailure entry in the Crashlytics log.
        until { crashlytics.logs.contains("[AnalyticsEventsHandler][handleFailure]") }
        // The row is kept after the failed send.
        assertEquals(1, runBlocking { storage.getEventsCount() })

        // The server is back, but the row can't be deleted: it is sent once and then left out.
        startServer()
        SQLiteDatabase.openDatabase(app.getDatabasePath("saykit_events.db").path, null, 0).use {
            // A trigger that aborts every delete on EVENTS, so the sent row stays in the table.
            it.execSQL("CREATE TRIGGER keep BEFORE DELETE ON EVENTS BEGIN SELECT RAISE(ABORT, 'kept'); END")
        }
        // Triggers over and over until the row has reached the server once.
        until { component.analyticsEventsHandler.handleEvents(SyncTrigger.NewEvent); server.events.size == 1 }
        repeat(3) { runBlocking { component.analyticsEventsHandler.handleEvents(SyncTrigger.Timer) }; Thread.sleep(50) }
        // Still one event after three timer triggers.
        assertEquals(1, server.events.size)
        assertEquals(1, runBlocking { storage.getEventsCount() })
    }

    @Test
    fun aDeferredAnswerTurnsSendingOff() {
        online()
        // The analytics/status path answers deferred.
        serve("analytics/status", "deferred")
        val component = component("""{"analytics_events_trigger_count":1}""")
        runBlocking { component.analyticsStorage.initialize(); component.analyticsStorage.addEvent("""{"name":"last"}""") }
        component.analyticsEventsHandler

        // sk_analytics_off appearing in the store marks sending as turned off.
        until { names(component).any { it.contains("sk_analytics_off") } }
        runBlocking { component.analyticsEventsHandler.handleEvents(SyncTrigger.Timer) }
        Thread.sleep(200)
        // The later timer trigger sent nothing, so only the first /events request happened.
        assertEquals(1, server.received.count { it.path == "/events" })
    }

    @Test
    fun theOldDatabasesEventsAreCarriedOverAndItIsDeleted() {
        val old = app.getDatabasePath("saykit_analytics.db")
        old.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(old, null).use { db ->
            db.execSQL("CREATE TABLE requests (ordering INTEGER, body BLOB, batching TEXT, priority INTEGER, PRIMARY KEY(ordering))")
            db.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            db.execSQL("INSERT INTO room_master_table VALUES(42, '784407d42aecf7b0526ed3ba2043d583')")
            db.execSQL("INSERT INTO requests (ordering, body) VALUES (1, ?), (2, ?)", arrayOf("""{"name":"old1"}""".toByteArray(), """{"name":"old2"}""".toByteArray()))
            // A version-1 file holding two rows, at ordering 1 and 2.
            db.version = 1
        }
        val component = DiComponent(app, "app-key")
        runBlocking { component.analyticsStorage.initialize() }

        // The carried-over events come back as old2, then old1.
        assertEquals(listOf("""{"name":"old2"}""", """{"name":"old1"}"""), names(component))
        // The old file is deleted once its events are in the new store.
        assertFalse(old.exists())
    }

    @Test
    fun theTrackersReportVolumeMemoryPlayerPrefsAndCrashes() {
        // A player prefs file of 3000 bytes, reported below as sk_player_prefs with value 2.
        File(app.applicationInfo.dataDir, "shared_prefs/${app.packageName}.v2.playerprefs.xml")
            .apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(3000))
        var previous: Throwable? = null
        // Installed before init so the SDK's crash handler has a previous handler to pass crashes
        // on to; previous records what that handler receives.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> previous = e }
        SayKit.init(app, "app-key")
        val component = SayKit.component!!

        until { names(component).let { all -> listOf("sk_volume", "total_memory", "free_memory", "sk_player_prefs").all { n -> all.any { it.contains("\"$n\"") } } } }
        assertTrue(names(component).any { it.contains("\"sk_player_prefs\"") && it.contains("\"value\":2") })
        val crash = IllegalStateException("boom")
        // Calls the handler the SDK installed: the crash reaches the previous handler and is also
        // logged as an [UncaughtException] event.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertEquals(crash, previous)
        until { names(component).any { it.contains("[UncaughtException]") } }
    }
}
