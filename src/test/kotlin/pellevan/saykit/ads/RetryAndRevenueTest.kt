/*
 * Tests a rewarded loader's retry backoff and its failure reporting by passing load results
 * straight to a RewardedAdEventForwarder. It also tests how ad revenue is summed for Facebook
 * purchase events. The forwarder gets the loader and a channelFlow scope. Collecting the flow runs
 * its block, and the flow ends when the block returns.
 */
package pellevan.saykit.ads

import com.applovin.impl.StandInAds
import com.applovin.mediation.MaxAdFormat
import com.facebook.appevents.AppEventsLogger
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.SayKit
import pellevan.saykit.core.AdEvent
import pellevan.saykit.core.RewardedAdEventForwarder
import pellevan.saykit.core.RewardedAdLoader

@RunWith(RobolectricTestRunner::class)
class RetryAndRevenueTest : AdsTest() {
    @Test
    fun aRewardedUnitThatCannotConnectRetriesWithADoublingBackoffUntilALoad() {
        start(""""maxsdk_banner_id":"b"""")
        // A loader of its own, which the start does not load.
        val loader = RewardedAdLoader(component)
        val backoffs = mutableListOf<Int>()

        runBlocking {
            channelFlow<AdEvent> {
                // The forwarder emits through this producer scope, which closes once the block
                // returns.
                val forwarder = RewardedAdEventForwarder(loader, this)
                repeat(7) {
                    // Code -1009 with "No connection"; each failure doubles retryBackoff, from 2
                    // up to a limit of 64.
                    forwarder.onAdLoadFailed("offline", StandInAds.error(-1009, "No connection"))
                    backoffs += loader.retryBackoff
                }
                // A successful load resets retryBackoff to 1.
                forwarder.onAdLoaded(StandInAds.ad("offline", MaxAdFormat.REWARDED))
                backoffs += loader.retryBackoff
            }.collect {}
        }

        // The wait (backoff - 1) / 4 seconds doubles up to 10 s; a repeated code is reported once.
        assertEquals(listOf(2, 4, 8, 16, 32, 64, 64, 1), backoffs)
        // Seven failures with the same code give only one rewarded_error event.
        assertEquals(1, events("rewarded_error").size)
    }

    @Test
    fun aRewardedFailureWithoutAnAdUnitIdIsReportedAndEndsTheLoad() {
        start(""""maxsdk_banner_id":"b"""")
        val loader = RewardedAdLoader(component)

        runBlocking {
            channelFlow<AdEvent> {
                // With a null ad unit id, the no-fill event carries only ad_unit_type default.
                RewardedAdEventForwarder(loader, this).onAdLoadFailed(null, StandInAds.error(StandInAds.NO_FILL, "No Fill"))
            }.collect {}
        }

        assertEquals("""{"ad_unit_type":"default"}""", events("rewarded_no_fill").single()["extra2"].asString)
        // The failure also ends the load with a single rewarded_error.
        assertEquals(1, events("rewarded_error").size)
    }

    @Test
    fun adRevenueIsSummedForFacebookAndTheStartSendsTheSumEveryNSessions() {
        // Seeds a stored revenue sum of 0.25 and a session count of 1; with
        // fb_purchase_ads_revenue_session 2, this start is the session that sends the stored sum.
        app.getSharedPreferences("saykit", 0).edit().putFloat("sk_fb_ads_revenue", 0.25f).putInt("sk_session_count", 1).commit()
        AppEventsLogger.purchases.clear()

        start(
            """"maxsdk_rewarded_ids":["fb-rewarded-cpm5"]""",
            ""","runtime":{"fb_purchase_ads_revenue":1,"fb_purchase_ads_revenue_session":2},
               "ads_places":[{"place":"level","group":"default","status":"on"}]""",
        )
        // Waits both for the start's purchase event and for the rewarded ad to be cached.
        waitFor { AppEventsLogger.purchases.isNotEmpty() && component.rewardedAds.cache.isNotEmpty() }
        advance(11)
        var closed = false
        SayKit.showRewarded("level") { closed = true }
        waitFor { closed }

        // Only the seeded 0.25 was sent, in USD; the rewarded show added no purchase event of its
        // own.
        assertEquals(listOf("0.25", "USD"), AppEventsLogger.purchases.single().map { it.toString() })
        // The sum was reset after sending, so the stored value is just this show's 5 / 1000 =
        // 0.005.
        assertEquals(0.005f, component.sharedPreferences.getFloat("sk_fb_ads_revenue", 0f), 1e-6f)
    }
}
