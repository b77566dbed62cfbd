/*
 * Robolectric tests of live updates: each starts the SDK against a test server, with a config
 * fragment or NO_ADS, then checks the pings it sends and what served commands change. Pings are
 * told apart by their kind query parameter. The timer pings follow an interval that comes from
 * saved state, a TimerIntervalEvent or a timer command. The saved state file is input when written
 * before start and output when read after commands apply. Later results go through waitFor rather
 * than being read at once.
 */
package pellevan.saykit.live

import android.app.Activity
import java.io.File
import kotlin.time.Duration.Companion.ZERO
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pellevan.saykit.ads.AdsTest
import pellevan.saykit.core.PostBiddingConfig
import pellevan.saykit.core.BroadcastEvent
import pellevan.saykit.core.BroadcastEventFlow
import pellevan.saykit.core.InterstitialLiteState
import pellevan.saykit.core.InterstitialLiteType
import pellevan.saykit.core.LiveUpdatesTimerImpl
import pellevan.saykit.core.LoadState
import pellevan.saykit.core.TimerIntervalEvent
import pellevan.saykit.live.LiveRequestsTest.Companion.NO_ADS

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LiveUpdatesTest : AdsTest() {
    /**
     * The & after the kind keeps a kind from matching a longer one: pings("rew") skips
     * kind=rew_load&.
     */
    private fun pings(kind: String) = server.received.filter { it.path == "/live/ping" && "kind=$kind&" in it.query.orEmpty() }

    /**
     * Holds config and commandHashes, as the tests write and read it.
     */
    private val stateFile get() = File(app.filesDir, "saykit/conversions.json")

    @Test
    fun aRewardedLoadIsPingedWithItsAd() {
        start(""""maxsdk_rewarded_ids":["rewarded-cpm5"]""")
        waitFor { pings("rew_load").isNotEmpty() }
        val query = pings("rew_load").first().query!!
        assertTrue(query, "appKey=app-key" in query && "cpm=" in query && "network=" in query && "lc=" in query)
    }

    @Test
    fun theSavedTimerPingsWhileTheAppIsInFront() {
        // Written before start so the SDK starts with a saved timer of 1, read back later as
        // 1.seconds; mkdirs makes the saykit folder if it is missing.
        stateFile.apply { parentFile!!.mkdirs() }.writeText("""{"config":{"timer":1},"commandHashes":[]}""")
        start(NO_ADS)
        // The app comes to the front with a new activity.
        Robolectric.buildActivity(Activity::class.java).setup()
        // Two pings, not one, show that the timer repeats.
        waitFor { pings("timer").size >= 2 }
        assertEquals(1.seconds, (component.timer() as LiveUpdatesTimerImpl).interval)
    }

    @Test
    fun aStoppedTimerStartsAgainWithTheIntervalItHadBefore() {
        start(NO_ADS)
        Robolectric.buildActivity(Activity::class.java).setup()
        val manager = component.liveUpdatesManager
        manager.onEvent(TimerIntervalEvent(1.seconds))
        manager.onEvent(TimerIntervalEvent(ZERO))
        // Taken after the zero interval stopped the timer, so only pings after the restart count.
        val pinged = pings("timer").size

        manager.onEvent(TimerIntervalEvent(1.seconds))
        waitFor { pings("timer").size >= pinged + 2 }
    }

    @Test
    fun eachCommandReachesThePartsThatReadIt() {
        // One command of each type plus an unknown one, served for the timer ping.
        serve(
            "live/ping/timer.json",
            """{"commands":[
            {"hash":"f","type":"floors","interstitial_floor":["2.5","1"],"interstitial_networks":["applovin"],"rewarded_floor":["3"],
             "confidence_networks":["unity"],"banner_floor":["0.5"],"native_floor":["0.2"]},
            {"hash":"p","type":"post_bid","post_bidding_times":25,"post_bidding_frequency":1,"post_bidding_coef":1.5,"post_bidding_try":2},
            {"hash":"c","type":"post_bid_coef","coefficient":1.2},
            {"hash":"l","type":"interstitial_lite","interstitial_lite_type":"both","interstitial_lite_times":2,
             "interstitial_lite_networks":["Mintegral"],"interstitial_confidence_networks":["Vungle"]},
            {"hash":"b","type":"banner_floor_coef","coefficient":0.8},
            {"hash":"t","type":"timer","timer":60},
            {"hash":"s","type":"state","banner_reload":1},
            {"hash":"a","type":"ad_closed","ad_closed":true},
            {"hash":"m","type":"broadcast","message":"hello"},
            {"hash":"u","type":"unknown"}]}""",
        )
        start(NO_ADS)
        val manager = component.liveUpdatesManager
        // UNDISPATCHED runs the collector at once up to its first suspension, so it is already
        // waiting on events when timerTick runs.
        val broadcast = component.appScope.async(start = CoroutineStart.UNDISPATCHED) { BroadcastEventFlow(manager.events).first() }
        manager.timerTick()
        assertEquals(BroadcastEvent("hello"), runBlocking { withTimeout(10_000) { broadcast.await() } })

        val ads = component.getFloorsProvider()
        assertEquals(listOf(2.5f, 1f), ads.interstitialFloors)
        assertEquals(listOf("applovin"), ads.interstitialNetworks)
        assertEquals(listOf(3f), ads.rewardedFloors)
        assertEquals(listOf("unity"), ads.confidenceNetworks)
        assertEquals(listOf(0.5f), ads.bannerFloors)
        assertEquals(listOf(0.2f), ads.nativeBiddingFloors)
        // The command's post_bidding_times of 25 is expected as 10, and its frequency of 1 as
        // LoadState.Always.
        assertEquals(PostBiddingConfig(10, LoadState.Always, 1.5f, 2), ads.postBidState.value)
        assertEquals(1.2f, ads.postBidCoefficient)
        // Lite network names are expected lowercased: Mintegral as mintegral, Vungle as vungle.
        assertEquals(InterstitialLiteState(InterstitialLiteType.Both, 2, listOf("mintegral"), listOf("vungle")), ads.interstitialLiteState)
        assertEquals(0.8f, ads.bannerFloorCoefficient)
        assertEquals(60.seconds, (component.timer() as LiveUpdatesTimerImpl).interval)
        waitFor { stateFile.exists() }
        // Every hash is saved in arrival order, the unknown u too; the config keeps only the timer
        // of 60.
        assertEquals("""{"config":{"timer":60},"commandHashes":["f","p","c","l","b","t","s","a","m","u"]}""", stateFile.readText())
    }

    @Test
    fun aCommandIsAppliedOnceByItsHash() {
        serve("live/ping/timer.json", """{"commands":[{"hash":"x","type":"banner_floor_coef","coefficient":0.8}]}""")
        start(NO_ADS)
        val manager = component.liveUpdatesManager
        manager.timerTick()
        waitFor { manager.bannerFloorCoefficient == 0.8f }
        // Repeats hash x with 0.5, which must be skipped; the command with no hash still applies.
        serve("live/ping/timer.json", """{"commands":[{"hash":"x","type":"banner_floor_coef","coefficient":0.5},{"type":"post_bid_coef","coefficient":2}]}""")
        manager.timerTick()
        // Waiting on the second command shows this response was handled, so the 0.8 below proves
        // the skip.
        waitFor { manager.postBidCoefficient == 2f }
        assertEquals(0.8f, manager.bannerFloorCoefficient)
    }

    @Test
    fun theConfigIsTheStartOfTheLiveSettings() {
        start(""""maxsdk_interstitial_floor":[4,2],"maxsdk_interstitial_floor_extra":["Meta"],"post_bidding_times":3,"interstitial_lite_type":"rewarded"""")
        val ads = component.getFloorsProvider()
        assertEquals(listOf(4f, 2f), ads.interstitialFloors)
        // Unlike the lite networks, Meta keeps its case.
        assertEquals(listOf("Meta"), ads.interstitialNetworks)
        assertEquals(3, ads.postBidState.value!!.loadTimes)
        assertEquals(InterstitialLiteType.Rewarded, ads.interstitialLiteState.mode)
    }
}
