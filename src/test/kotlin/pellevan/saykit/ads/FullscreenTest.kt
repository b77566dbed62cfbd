/*
 * Tests interstitials and rewarded ads through the public SayKit and bridge calls. startReady
 * starts the SDK, waits for a cached ad and moves the clock past the spacing from start. The tests
 * then show ads and check the formats and ad units in Unity's callbacks, the placement rules'
 * analytics events and an interstitial standing in for a rewarded ad. They also cover
 * post-bidding, a paired lite interstitial, premium mode and the tracking of failed fetches.
 */
package pellevan.saykit.ads

import com.applovin.impl.StandInFullscreenAd
import com.facebook.appevents.AppEventsLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.bridge.unity.SayKitBridge
import pellevan.saykit.SayKit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import pellevan.saykit.core.InterstitialPostBiddingLoader
import pellevan.saykit.core.PremiumState
import pellevan.saykit.core.RemoteConfigStore

@RunWith(RobolectricTestRunner::class)
class FullscreenTest : AdsTest() {
    /**
     * One placement, level, in group default with status on. It is passed as a top-level field, so
     * it begins with a comma.
     */
    private val level = ""","ads_places":[{"place":"level","group":"default","status":"on"}]"""

    private fun startReady(adsSettings: String, more: String = level) {
        start(adsSettings, more)
        waitFor { component.interstitials.adInfos.isNotEmpty() || component.rewardedAds.cache.isNotEmpty() }
        // Shows keep their spacing from the clock's start.
        advance(11)
    }

    /**
     * Takes the format out of each Unity payload as text, so a payload containing
     * "format":"Banner" gives Banner.
     */
    private fun formats(method: String) = unity(method).map { it.substringAfter("\"format\":\"").substringBefore('"') }

    @Test
    fun anInterstitialShowsAtAPlacementCallsBackWhenClosedAndTheNextOneLoads() {
        startReady(""""maxsdk_interstitial_ids":["inter-cpm3"]""")
        var closed = false

        assertTrue(SayKit.showInterstitial("level") { closed = true })
        // Waiting for adInfos to fill again shows that a new interstitial loaded after the shown
        // one was used.
        waitFor { closed && component.interstitials.adInfos.isNotEmpty() }

        assertEquals(listOf("Interstitial"), formats("OnAdDisplayed"))
        assertEquals(listOf("Interstitial"), formats("OnAdRevenuePaid"))
        assertEquals(listOf("Interstitial"), formats("OnAdShown"))
    }

    @Test
    fun aRewardedAdTellsUnityItsRewardWasEarnedAndReportsItsRevenueToFacebook() {
        startReady(""""maxsdk_rewarded_ids":["rewarded-cpm5"]""", """$level,"runtime":{"fb_purchase_ads_revenue":1}""")
        AppEventsLogger.purchases.clear()

        assertTrue(SayKit.isRewardedAvailable("level"))
        // The bridge path must agree with isRewardedAvailable just above.
        assertTrue(SayKitBridge.showRewarded("level"))
        waitFor { unity("OnRewardedClosed").isNotEmpty() }

        // The payload true says the reward was earned.
        assertEquals(listOf("true"), unity("OnRewardedClosed"))
        assertEquals(listOf("Rewarded"), formats("OnAdDisplayed"))
        assertEquals(listOf("Rewarded"), formats("OnAdRevenuePaid"))
        // rewarded-cpm5 earns 5 / 1000 = 0.005 for one show, and that amount is logged as a
        // purchase because fb_purchase_ads_revenue is 1.
        assertEquals("0.005", AppEventsLogger.purchases.single()[0].toString())
    }

    @Test
    fun thePlacementRulesDecideWhenAnInterstitialMayShow() {
        startReady(
            """"maxsdk_interstitial_ids":["rules-cpm3"]""",
            ""","ads_places":[{"place":"never","group":"g","status":"disabled"},{"place":"menu","group":"g","status":"off"}],
               "ads_groups":[{"group":"g","skip_after_start":60,"skip_after_interstitial":30}]""",
        )

        // never has status disabled and is refused as ads_off.
        assertFalse(SayKit.showInterstitial("never"))
        // unknown has no group of its own and is refused as ads_group_not_found.
        assertFalse(SayKit.showInterstitial("unknown"))
        // About 11 seconds after start is still under skip_after_start 60, so the show is skipped.
        assertFalse(SayKit.showInterstitial("menu"))
        // 11 + 50 = 61 seconds, past skip_after_start, so a status of off still lets menu show.
        advance(50)
        var closed = false
        assertTrue(SayKit.showInterstitial("menu") { closed = true })
        waitFor { closed && component.interstitials.adInfos.isNotEmpty() }
        // Right after that show, skip_after_interstitial 30 refuses the next one.
        assertFalse(SayKit.showInterstitial("menu"))
        // 31 seconds clears the 30-second spacing.
        advance(31)
        assertTrue(SayKit.showInterstitial("menu"))
        waitFor { formats("OnAdShown").size == 2 }
        // An unknown placement falls to the "default" group, which this config has not.
        assertEquals(listOf("never", "default", "menu", "menu"), listOf("ads_off", "ads_group_not_found", "ads_skip_start", "ads_skip").map { events(it).single()["label"].asString })
    }

    @Test
    fun anInterstitialThatEarnsMoreStandsInForTheRewardedAdOncePerRewardedClose() {
        startReady(
            """"maxsdk_interstitial_ids":["iir-cpm9"],"maxsdk_rewarded_ids":["iir-rewarded-cpm1"],
               "interstitial_reward_enabled":1,"interstitial_reward_times":1""",
        )
        // Both ads must be cached: the interstitial (cpm 9) can stand in only when it is there
        // beside the rewarded ad (cpm 1).
        waitFor { component.interstitials.adInfos.isNotEmpty() && component.rewardedAds.cache.isNotEmpty() }
        val rewarded = mutableListOf<Boolean>()

        // The first show uses the interstitial, which earns more; interstitial_reward_times 1
        // allows one such replacement.
        assertTrue(SayKit.showRewarded("level") { rewarded += it })
        waitFor { rewarded.size == 1 }
        // Keeps the second show clear of the spacing between shows, as startReady does.
        advance(11)
        // The second show uses the rewarded ad itself, as the Interstitial-then-Rewarded formats
        // below confirm.
        assertTrue(SayKit.showRewarded("level") { rewarded += it })
        waitFor { rewarded.size == 2 }

        assertEquals(listOf(true, true), rewarded)
        assertEquals(listOf("Interstitial", "Rewarded"), formats("OnAdDisplayed"))
        // The interstitial's revenue of 0.009 in micros.
        assertEquals(9000, events("sk_interstitial_reward").single()["value"].asLong)
    }

    @Test
    fun aReplacementEarnsTheRewardOnlyWhenWatchedForTheTimeout() {
        startReady(
            """"maxsdk_interstitial_ids":["watch-cpm9"],"maxsdk_rewarded_ids":["watch-rewarded-cpm1"],
               "interstitial_reward_enabled":1,"interstitial_reward_times":3,"interstitial_reward_timeout":5""",
        )
        waitFor { component.interstitials.adInfos.isNotEmpty() && component.rewardedAds.cache.isNotEmpty() }
        val rewarded = mutableListOf<Boolean>()
        // The stand-in's ads close as soon as they are displayed; each replacement has its own timeout.
        listOf(5, 0, 30).forEachIndexed { shown, timeout ->
            RemoteConfigStore.config.ads_settings.interstitial_reward_timeout = timeout
            // Only the 0-second timeout is met by an ad that closes on display, so the rewards
            // read false, true, false.
            assertTrue(SayKit.showRewarded("level") { rewarded += it })
            // The next round needs a fresh interstitial so that each show is again a replacement.
            waitFor { rewarded.size == shown + 1 && component.interstitials.adInfos.isNotEmpty() }
            advance(11)
        }

        assertEquals(listOf(false, true, false), rewarded)
        assertEquals(listOf("Interstitial", "Interstitial", "Interstitial"), formats("OnAdDisplayed"))
    }

    @Test
    fun aReplacementThatFailsToDisplayEarnsNoReward() {
        startReady(
            """"maxsdk_interstitial_ids":["broken-displayfail-cpm9"],"maxsdk_rewarded_ids":["broken-rewarded-cpm1"],
               "interstitial_reward_enabled":1,"interstitial_reward_times":1,"interstitial_reward_timeout":5""",
        )
        waitFor { component.interstitials.adInfos.isNotEmpty() && component.rewardedAds.cache.isNotEmpty() }
        val rewarded = mutableListOf<Boolean>()

        // broken-displayfail-cpm9 fails to display, so the callback is called once with false.
        assertTrue(SayKit.showRewarded("level") { rewarded += it })
        waitFor { rewarded.isNotEmpty() }

        assertEquals(listOf(false), rewarded)
    }

    @Test
    fun aPostBiddingLoadAnswersWithTheAdItLoaded() {
        startReady(""""maxsdk_interstitial_ids":["source-cpm3"]""")
        // A loader of its own, which the start does not load.
        val loader = InterstitialPostBiddingLoader(component)

        val loaded = runBlocking {
            // initIfNeeded sets up the post-bidding unit post-cpm5, and load then runs it against
            // the cached source-cpm3 ad.
            loader.initIfNeeded("post-cpm5")
            withTimeout(5_000) { loader.load(component.interstitials.adInfos.values.first(), false) }
        }

        assertEquals("post-cpm5", loaded!!.ad.adUnitId)
        // The floor comes from the ad passed to load: source-cpm3 gives 3.
        assertEquals(3f, loader.floor)
    }

    @Test
    fun aLiteInterstitialIsShownAfterTheMainOneAsAPair() {
        startReady(
            """"maxsdk_interstitial_ids":["pair-cpm3@mintegral"],"interstitial_lite_id":"lite-cpm2@bigo",
               "interstitial_lite_type":"interstitial","interstitial_lite_networks":["mintegral"],
               "interstitial_confidence_networks":["bigo"]""",
        )
        // The lite unit must be loaded as well as the main one before the show.
        waitFor { component.interstitialLite.adInfo != null }
        // A baseline, so only the ads displayed by this show are counted.
        val shown = StandInFullscreenAd.shownCustomData.size
        var closed = 0

        assertTrue(SayKit.showInterstitial("level") { closed++ })
        waitFor { formats("OnAdShown").size == 2 }

        // One callback for the show call, even though two ads were displayed.
        assertEquals(1, closed)
        assertEquals(2, StandInFullscreenAd.shownCustomData.size - shown)
        // The main unit is displayed first and the lite unit after it.
        assertEquals(listOf("pair-cpm3@mintegral", "lite-cpm2@bigo"), unity("OnAdDisplayed").map { it.substringAfter("\"adUnitId\":\"").substringBefore('"') })
    }

    @Test
    fun premiumStopsInterstitialsAndTheBannerIsKeptAndEnds() {
        startReady(""""maxsdk_interstitial_ids":["premium-cpm3"],"maxsdk_banner_id":"premium-banner"""")
        SayKit.showBanner()
        waitFor { component.bannerController.currentBanner.value?.view?.parent != null }
        val banner = component.bannerController.currentBanner.value!!.view

        // Enabling premium detaches the shown banner, refuses interstitials and stores the enabled
        // flag in sharedPreferences.
        SayKitBridge.enablePremium()
        waitFor { SayKit.isPremium && banner.parent == null }
        assertFalse(SayKit.showInterstitial("level"))
        assertTrue(PremiumState(component.sharedPreferences).enabled)

        // After disabling with false, interstitials show again, yet the stored PremiumState still
        // reads enabled.
        SayKitBridge.disablePremiumWithFlag(false)
        waitFor { !SayKit.isPremium }
        assertTrue(SayKit.showInterstitial("level"))
        assertTrue(PremiumState(component.sharedPreferences).enabled)
        waitFor { "Interstitial" in formats("OnAdShown") }
    }

    @Test
    fun whenEveryUnitFailsTheFailureIsTrackedAndTheFetchTriedAgain() {
        // Uses start rather than startReady, because no unit ever fills and startReady would time
        // out.
        start(""""maxsdk_interstitial_ids":["a-nofill","b-nofill"],"maxsdk_rewarded_ids":["c-nofill"]""")

        // The fetch events mark that fetching went on after every unit had failed.
        waitFor { events("interstitial_fetch").isNotEmpty() && events("rewarded_fetch").isNotEmpty() }

        // Each no-fill event names its unit inside the extra2 JSON; the units are tried in the
        // order configured.
        assertEquals(listOf("a-nofill", "b-nofill"), events("interstitial_no_fill").take(2).map { it["extra2"].asString.substringAfter("\"ad_unit_id\":\"").substringBefore('"') })
        // The extra field carries the error code, 204 for these units.
        assertEquals("204", events("interstitial_no_fill").first()["extra"].asString)
        assertTrue(events("interstitial_error").isNotEmpty() && events("rewarded_error").isNotEmpty())
    }
}
