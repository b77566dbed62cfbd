/*
 * Drives the SDK end to end under Robolectric the way a Unity game would. StandInServer serves
 * example/data and its base URL goes into the ServerUrl.PROPERTY system property, connectivity and
 * a launching deep link are faked, and UnityPlayer.currentActivity is set before
 * SayKitBridge.init. Each bridge call is followed by waitFor on the matching UnityPlayer message,
 * so the steps run strictly in order. features then covers the later screens, and at the end
 * everything the server and Unity received is printed.
 */
package pellevan.example

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.webkit.WebView
import com.adjust.sdk.Adjust
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails
import com.android.billingclient.api.ProductDetails.PricingPhase
import com.android.billingclient.api.ProductDetails.PricingPhases
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import com.applovin.sdk.AppLovinSdk
import com.facebook.appevents.AppEventsLogger
import com.google.gson.Gson
import com.unity3d.player.UnityPlayer
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import pellevan.bridge.unity.SayKitBridge
import pellevan.saykit.R
import pellevan.saykit.SayKit
import pellevan.saykit.core.ConfirmType
import pellevan.saykit.core.Product
import pellevan.saykit.core.ServerUrl
import pellevan.saykit.core.SyncTrigger
import pellevan.saykit.feature.offerwall.OfferwallActivity
import pellevan.saykit.feature.push.MessagingService
import pellevan.saykit.feature.support_page.SupportPageActivity
import standin.StandInServer

/**
 * Plays Unity's part under Robolectric: starts the stand-in server with the files in
 * example/data, starts the game's activity, calls the bridge as Unity would and prints what Unity
 * and the game hear back. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class UnityExample {
    @Test
    fun run() {
        // use closes the server when the block ends, even if a step throws; the property is set
        // before SayKitBridge.init so it is already in place when the SDK starts.
        StandInServer(File("example/data")).use { server ->
            System.setProperty(ServerUrl.PROPERTY, server.baseUrl)
            println("[example] stand-in server at ${server.baseUrl}")
            // The device is on Wi-Fi.
            val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
            // A Robolectric capabilities object with internet and Wi-Fi transport is attached to
            // the active network, so code reading ConnectivityManager sees a connected Wi-Fi
            // device.
            val wifi = ShadowNetworkCapabilities.newInstance()
            shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
            // The game is opened from a link of its own.
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("pellevan.saykit://level?id=7"))
            // Unity's activity is in front before its scripts call the bridge.
            val activity = Robolectric.buildActivity(Activity::class.java, link).setup()
            // setup() drives the activity through create, start and resume; the bridge's init
            // takes its context from UnityPlayer.currentActivity, so this assignment must come
            // before it.
            UnityPlayer.currentActivity = activity.get()

            // The store sells coins and a VIP subscription, and the player has bought nothing.
            BillingClient.catalogue += listOf(
                ProductDetails("coins", BillingClient.ProductType.INAPP, "Coins", "A pile of coins", OneTimePurchaseOfferDetails(990_000, "USD", "$0.99")),
                ProductDetails(
                    "vip", BillingClient.ProductType.SUBS, "VIP", "Every level",
                    subscriptionOfferDetails = listOf(SubscriptionOfferDetails(null, "vip-base", PricingPhases(listOf(PricingPhase(4_990_000, "USD", "$4.99", "P1M"))))),
                ),
            )

            // Gson fills only the two fields named here and every other SayKitConfig field keeps
            // its default, so the disableBanner printed below is false.
            val config = """{"attributionConfigUpdate":true,"enableSmartInterstitials":true}"""
            println("[example] SayKitBridge.init(\"example-app\", $config, \"unity-session-1\")")
            SayKitBridge.init("example-app", config, "unity-session-1")
            // Runs the work that init posted to the main looper before the first wait begins.
            ShadowLooper.idleMainLooper()
            // The bridge sends OnLocalizationsUpdated from its collector of localizationsChanged;
            // the wait ends when the first paths arrive, or after 10 seconds.
            waitFor { UnityPlayer.messages.any { it[1] == "OnLocalizationsUpdated" } }

            // The !! throws if init did not create the container.
            val component = SayKit.component!!
            println("[example] app key: ${component.appKey}, config disableBanner=${SayKit.localConfig.disableBanner}")
            println("[example] connected: ${component.connectionMonitor.connectionState.value}")
            println("[example] in foreground: ${component.appLifecycleState.isForeground.value}")
            // Ads: MAX starts from the config; then the banner, an interstitial, a rewarded ad.
            waitFor { component.adManagerImpl.isInitialized.value && component.mediation.isInterstitialReady && component.mediation.isRewardedReady }
            println("[example] SayKitBridge.showBanner()")
            // The bridge launches ShowBannerAction on the SDK's scope and returns at once, so the
            // banner's revenue message is awaited separately.
            SayKitBridge.showBanner()
            waitFor { UnityPlayer.messages.any { it[1] == "OnAdRevenuePaid" } }
            // Full-screen shows keep a spacing from the start of the clock.
            ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
            // The printed Boolean is what showInterstitial returns: false when no ad is shown.
            println("[example] SayKitBridge.showInterstitial(\"level_end\"): ${SayKitBridge.showInterstitial("level_end")}")
            waitFor { UnityPlayer.messages.any { it[1] == "OnInterstitialClosed" } }
            ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
            // OnRewardedClosed carries "true" or "false" for whether the reward was earned.
            println("[example] SayKitBridge.showRewarded(\"level_end\"): ${SayKitBridge.showRewarded("level_end")}")
            waitFor { UnityPlayer.messages.any { it[1] == "OnRewardedClosed" } }
            println("[example] SayKitBridge.sendLiveRequest(\"daily_bonus\", {\"day\":3})")
            // The answer comes back as OnLiveRequestResult
            // {"request":"daily_bonus","response":...}, with an empty response when the request
            // fails or live requests are off.
            SayKitBridge.sendLiveRequest("daily_bonus", """{"day":3}""")
            waitFor { UnityPlayer.messages.any { it[1] == "OnLiveRequestResult" } }
            SayKitBridge.showMediationDebugger()
            // Waits until the mediationDebuggerShown counter on the AppLovinSdk instance for this
            // activity is above zero.
            waitFor { AppLovinSdk.getInstance(activity.get()).mediationDebuggerShown > 0 }
            println("[example] mediation debugger opened: ${AppLovinSdk.getInstance(activity.get()).mediationDebuggerShown} time(s)")
            // Premium is switched inside a coroutine on the SDK's scope, so the example polls
            // isPremium instead of reading it at once.
            SayKitBridge.enablePremium()
            waitFor { SayKit.isPremium }
            ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
            // Premium stops interstitials, so this prints what showInterstitial returns in that
            // state.
            println("[example] premium on; SayKitBridge.showInterstitial(\"level_end\"): ${SayKitBridge.showInterstitial("level_end")}")
            SayKitBridge.disablePremium()
            waitFor { !SayKit.isPremium }
            println("[example] premium off; Facebook purchases: ${AppEventsLogger.purchases.map { it.toList() }}")
            // Pausing and stopping the only activity lets the next print show appLifecycleState
            // after the app has left the foreground.
            activity.pause().stop()
            ShadowLooper.idleMainLooper()
            println("[example] after the activity stops, in foreground: ${component.appLifecycleState.isForeground.value}")
            println("[example] game settings: ${SayKit.gameSettings}")
            // {1} in the greeting text is filled with "Sam".
            println("[example] SayKit.getLocalization(\"greeting\", \"Sam\"): ${SayKit.getLocalization("greeting", "Sam")}")
            println("[example] SayKitBridge.getLocalization(\"sk_app_update_btn\"): ${SayKitBridge.getLocalization("sk_app_update_btn")}")

            // Billing: the catalogue, then a purchase the player cancels, then a restore.
            val products = runBlocking {
                SayKit.fetchProducts(listOf(Product("coins", ConfirmType.Consumable), Product("vip", ConfirmType.Subscription)))
            }
            // result holds SayKitBillingProduct items when the store returned a list, otherwise
            // the manager's response as it came.
            println("[example] SayKit.fetchProducts: ${Gson().toJson(products.result)}")
            println("[example] SayKitBridge.purchaseProduct(\"coins\", ...)")
            // Transaction and order ids are null; the payload JSON names the product and its
            // confirm type.
            SayKitBridge.purchaseProduct("coins", null, null, """{"id":"coins","product_type":"Consumable"}""")
            waitFor { UnityPlayer.messages.any { it[1] == "OnPurchaseProduct" } }
            println("[example] SayKitBridge.restorePurchases()")
            SayKitBridge.restorePurchases()
            waitFor { UnityPlayer.messages.any { it[1] == "OnRestorePurchases" } }

            // The stored events go out on the analytics timer or once enough have come; the
            // example sends them now, as the timer would.
            runBlocking { component.analyticsEventsHandler.handleEvents(SyncTrigger.Timer) }
            // server.events fills as the server receives requests; printing starts once at least
            // one has come.
            waitFor { server.events.isNotEmpty() }
            server.events.forEach { println("[analytics] $it") }
            features(server)

            // Each request is printed as method, path, "?query" when there is one, and body.
            server.received.forEach { println("[server] ${it.method} ${it.path}${it.query?.let { q -> "?$q" } ?: ""} ${it.body}") }
            // Each message destructures into object, method and payload, which is why the waits
            // test it[1] for the method name.
            UnityPlayer.messages.forEach { (obj, method, payload) -> println("[unity] $obj.$method($payload)") }
        }
    }

    /** Deep links, attribution, the update popup, the offerwall, the support page and push. */
    private fun features(server: StandInServer) {
        println("[example] SayKitBridge.setDeepLinkReceivedCallback(), setOfferwallRewardReceivedCallback()")
        // Once this callback is set, links that came earlier are sent to Unity at once as
        // OnDeepLinkReceived.
        SayKitBridge.setDeepLinkReceivedCallback()
        SayKitBridge.setOfferwallRewardReceivedCallback()
        // The id is given with spaces around it; what the SDK keeps of it is printed at the end
        // from SayKit.experimentDeviceId.
        SayKitBridge.setExperimentDeviceId(" example-edid ")

        // waitFor keeps idling the main looper until Robolectric has an AlertDialog showing.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val popup = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        println("[example] update popup: ${shadowOf(popup).title} / ${shadowOf(popup).message}; the player taps ${popup.getButton(DialogInterface.BUTTON_POSITIVE).text}")
        // Tapping the positive button starts an activity; the wait below catches its intent, and
        // its data string is the address opened.
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        // nextStartedActivity removes the intent from Robolectric's queue, unlike
        // peekNextStartedActivity, so the nextStarted calls below see only later starts.
        println("[example] opened: ${shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString}")

        // Both the posted attribution and an offerwall reward message must arrive before the
        // example goes on.
        waitFor { server.attributions.isNotEmpty() && UnityPlayer.messages.any { it[1] == "OnOfferwallRewardReceived" } }
        println("[example] Adjust started with token ${Adjust.config?.appToken}, attribution posted: ${server.attributions}")

        println("[example] SayKitBridge.showOfferwall(\"shop\", false); the page sends a reward, then the player closes it")
        SayKitBridge.showOfferwall("shop", false)
        // Robolectric records started activities without running them, so the intent SayKit
        // started is taken from the queue and the activity is built from it.
        val offerwall = Robolectric.buildActivity(OfferwallActivity::class.java, nextStarted()).setup()
        // Delivers what the page would send: a reward of 50 coins for the install-game offer.
        offerwall.get().submitQuery("""{"id":"install-game","coins_count":50}""")
        offerwall.get().findViewById<View>(R.id.sk_offerwall_close).performClick()
        // The close button finishes the activity; once it is finishing, its lifecycle is driven
        // down to destroy.
        waitFor { offerwall.get().isFinishing }
        offerwall.pause().stop().destroy()

        println("[example] SayKitBridge.showSupportPage(\"player-token\"); the page submits an issue")
        SayKitBridge.showSupportPage("player-token")
        val support = Robolectric.buildActivity(SupportPageActivity::class.java, nextStarted()).setup()
        // Prints the address the support page's WebView last loaded.
        println("[example] support page loads ${shadowOf(support.get().findViewById<WebView>(R.id.sk_web_view)).lastLoadedUrl}")
        // Called as the page would when the player sends an issue; by the bridge's rule,
        // OnSupportPageClosed then carries "true".
        support.get().submitIssueListener()
        waitFor { UnityPlayer.messages.any { it[1] == "OnSupportPageClosed" } }
        support.get().findViewById<View>(R.id.sk_close_button).performClick()

        // The messaging service is built and created directly, and onNewToken is handed a token;
        // the print then shows the token Adjust holds.
        val push = Robolectric.buildService(MessagingService::class.java).create().get()
        push.onNewToken("example-push-token")
        println("[example] Adjust's push token: ${Adjust.pushToken}; experiment device id: ${SayKit.experimentDeviceId.edid}")
    }

    /**
     * Waits for an activity start and then pops its intent, so each call returns the next start.
     */
    private fun nextStarted(): Intent {
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    /**
     * Polls condition for up to 10 seconds of wall-clock time; when time runs out it returns
     * without failing and the caller carries on.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            // The store's screens and the dialogs run on the main thread.
            ShadowLooper.idleMainLooper()
            // The sleep gives the SDK's background threads time to post their work before the
            // looper is idled again.
            Thread.sleep(20)
        }
    }
}
