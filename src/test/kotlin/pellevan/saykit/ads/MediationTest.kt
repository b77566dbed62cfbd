/*
 * Tests how the start sets up AppLovin MAX and Amazon from the ads config. It also covers opening
 * the mediation debugger from both entry points, the report key built by adApi.buildKey and the
 * JSON written for an ad by toAdJson. The first three tests start the SDK. The JSON test builds
 * AdData and AdInfo directly from StandInAds ads, with no start.
 */
package pellevan.saykit.ads

import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.impl.StandInAds
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdk
import kotlin.time.Duration.Companion.ZERO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.bridge.unity.SayKitBridge
import pellevan.saykit.SayKit
import pellevan.saykit.core.AdData
import pellevan.saykit.core.AdInfo
import pellevan.saykit.core.AdShowOptions
import pellevan.saykit.core.BiddingMode
import pellevan.saykit.core.toAdJson

@RunWith(RobolectricTestRunner::class)
class MediationTest : AdsTest() {
    /**
     * A getter, so each use asks AppLovinSdk for the instance bound to app.
     */
    private val sdk get() = AppLovinSdk.getInstance(app)

    @Test
    fun theStartInitializesMaxFromTheConfigAndRegistersAmazon() {
        start(
            """"maxsdk_banner_id":" b1 ","maxsdk_interstitial_ids":["i1"," "],"maxsdk_rewarded_id":"r1",
               "disabled_networks":"admob,unknown","amazon_aps_enabled":1,"amazon_aps_app_id":"aps-app",
               "amazon_aps_inter_slot_id":"slot-i"""",
            ""","runtime":{"max_disable_adapter_key":"disable_adapters","disable_ad_unit_cache":["r1"]}""",
        )

        val init = sdk.initializationConfiguration
        assertEquals("key", init.sdkKey)
        // " b1 " is trimmed to b1 and the blank " " id is dropped. The order is interstitials,
        // then rewarded, then banner.
        assertEquals(listOf("i1", "r1", "b1"), init.adUnitIds)
        // admob maps to the Google adapter class and the unknown name adds nothing. The
        // parameter's key is taken from runtime max_disable_adapter_key.
        assertEquals("com.applovin.mediation.adapters.GoogleMediationAdapter", sdk.settings.extraParameters["disable_adapters"])
        // The ids in disable_ad_unit_cache are written under disable_b2b_ad_unit_ids.
        assertEquals("r1", sdk.settings.extraParameters["disable_b2b_ad_unit_ids"])
        // MAX's user identifier is the SDK's device id.
        assertEquals(component.userInfo().deviceId(), sdk.settings.userIdentifier)
        assertEquals("aps-app", AdRegistration.getInstance("aps-app", app).appId)
        assertEquals(MRAIDPolicy.CUSTOM, AdRegistration.mraidPolicy)
        assertEquals("slot-i", component.mediation.amazonInterstitialSlotId)
    }

    @Test
    fun theMediationDebuggerOpensFromSayKitAndFromUnity() {
        start(""""maxsdk_banner_id":"b1"""")
        val before = sdk.mediationDebuggerShown

        runBlocking { SayKit.Debug.showMediationDebugger() }
        SayKitBridge.showMediationDebugger()

        // Counts up by two, one show for each path; the bridge call may open it later on the main
        // looper.
        waitFor { sdk.mediationDebuggerShown == before + 2 }
    }

    @Test
    fun aReportKeyJoinsPlacementSegmentChecksumUptimeDeviceAndFloor() {
        start(""""maxsdk_banner_id":"b1"""", ""","runtime":{"segment":4}""")

        // Split on ';' gives the placement, runtime segment 4, a non-empty checksum, a field not
        // checked here, the device id, two zeros, the floor 1.5 and the 2 passed in.
        val key = component.adApi.buildKey("level", 1.5f, 2).split(";")

        assertEquals(listOf("level", "4"), key.take(2))
        assertFalse(key[2].isEmpty())
        assertEquals(component.userInfo().deviceId(), key[4])
        assertEquals(listOf("0", "0", "1.5", "2"), key.drop(5))
    }

    @Test
    fun theAdJsonScalesTheRevenueAndWritesOnlyWhatIsSet() {
        val ad = AdData(StandInAds.ad("unit-cpm5", MaxAdFormat.INTERSTITIAL))
        val other = AdInfo(AdData(StandInAds.ad("unit-cpm2", MaxAdFormat.INTERSTITIAL)), BiddingMode.Floor, ZERO, ZERO, floorIndex = 1)

        val json = AdInfo(ad, BiddingMode.PostBidding, ZERO, ZERO, floor = 3f, postBiddingCoefficient = 1f)
            .toAdJson(otherAdInfos = listOf(other), selectionReason = AdShowOptions.Priority, adCounter = 2)

        // unit-cpm5 is written as cpm 500, and unit-cpm2 as 200 among the other ads.
        assertEquals(500, json["cpm"].asInt)
        assertEquals("applovin", json["network_name"].asString)
        // PostBidding is written as post_bid.
        assertEquals("post_bid", json["ad_unit_type"].asString)
        assertEquals(3f, json["floor"].asFloat)
        // Each other ad is written in short form: network n, cpm, and a type made from the bidding
        // mode and floorIndex, here floor_1.
        assertEquals("""[{"n":"AppLovin","cpm":200,"type":"floor_1"}]""", json["ads"].toString())
        assertEquals("priority", json["reason"].asString)
        assertEquals(2, json["lc"].asInt)
        // A coefficient of 1 is not written, and neither are the rewarded and sc fields, which
        // nothing here sets.
        assertFalse(json.has("post_bidding_coef") || json.has("rewarded") || json.has("sc"))
    }
}
