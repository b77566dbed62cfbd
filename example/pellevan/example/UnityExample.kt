package pellevan.example

import android.app.Activity
import com.applovin.sdk.AppLovinSdk
import com.facebook.appevents.AppEventsLogger
import com.unity3d.player.UnityPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowLooper
import pellevan.bridge.unity.SayKitBridge
import pellevan.saykit.SayKit
import pellevan.saykit.core.ServerUrl
import pellevan.saykit.core.SyncTrigger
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
        StandInServer(File("example/data")).use { server ->
            System.setProperty(ServerUrl.PROPERTY, server.baseUrl)
            println("[example] stand-in server at ${server.baseUrl}")
            // The device is on Wi-Fi.
            val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
            val wifi = ShadowNetworkCapabilities.newInstance()
            shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
            val activity = Robolectric.buildActivity(Activity::class.java).create()
            UnityPlayer.currentActivity = activity.get()

            println("[example] SayKitBridge.init(\"example-app\", {\"disableBilling\":true})")
            SayKitBridge.init("example-app", """{"disableBilling":true}""")
            ShadowLooper.idleMainLooper()
            activity.start().resume().visible()
            waitFor { UnityPlayer.messages.any { it[1] == "OnLocalizationsUpdated" } }

            val component = SayKit.component!!
            println("[example] app key: ${component.appKey}, config disableBilling=${SayKit.localConfig.disableBilling}")
            println("[example] connected: ${component.connectionMonitor.connectionState.value}")
            println("[example] in foreground: ${component.appLifecycleState.isForeground.value}")
            // Ads: MAX starts from the config; then the banner, an interstitial, a rewarded ad.
            waitFor { component.adManagerImpl.isInitialized.value && component.mediation.isInterstitialReady && component.mediation.isRewardedReady }
            println("[example] SayKitBridge.showBanner()")
            SayKitBridge.showBanner()
            waitFor { UnityPlayer.messages.any { it[1] == "OnAdRevenuePaid" } }
            // Full-screen shows keep a spacing from the start of the clock.
            ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
            println("[example] SayKitBridge.showInterstitial(\"level_end\"): ${SayKitBridge.showInterstitial("level_end")}")
            waitFor { UnityPlayer.messages.any { it[1] == "OnInterstitialClosed" } }
            ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
            println("[example] SayKitBridge.showRewarded(\"level_end\"): ${SayKitBridge.showRewarded("level_end")}")
            waitFor { UnityPlayer.messages.any { it[1] == "OnRewardedClosed" } }
            println("[example] SayKitBridge.sendLiveRequest(\"daily_bonus\", {\"day\":3})")
            SayKitBridge.sendLiveRequest("daily_bonus", """{"day":3}""")
            waitFor { UnityPlayer.messages.any { it[1] == "OnLiveRequestResult" } }
            SayKitBridge.showMediationDebugger()
            waitFor { AppLovinSdk.getInstance(activity.get()).mediationDebuggerShown > 0 }
            println("[example] mediation debugger opened: ${AppLovinSdk.getInstance(activity.get()).mediationDebuggerShown} time(s)")
            SayKitBridge.enablePremium()
            waitFor { SayKit.isPremium }
            ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
            println("[example] premium on; SayKitBridge.showInterstitial(\"level_end\"): ${SayKitBridge.showInterstitial("level_end")}")
            SayKitBridge.disablePremium()
            waitFor { !SayKit.isPremium }
            println("[example] premium off; Facebook purchases: ${AppEventsLogger.purchases.map { it.toList() }}")
            activity.pause().stop()
            ShadowLooper.idleMainLooper()
            println("[example] after the activity stops, in foreground: ${component.appLifecycleState.isForeground.value}")
            println("[example] game settings: ${SayKit.gameSettings}")
            println("[example] SayKit.getLocalization(\"greeting\", \"Sam\"): ${SayKit.getLocalization("greeting", "Sam")}")
            println("[example] SayKitBridge.getLocalization(\"sk_app_update_btn\"): ${SayKitBridge.getLocalization("sk_app_update_btn")}")

            // The stored events go out on the analytics timer or once enough have come; the
            // example sends them now, as the timer would.
            runBlocking { component.analyticsEventsHandler.handleEvents(SyncTrigger.Timer) }
            waitFor { server.events.isNotEmpty() }
            server.events.forEach { println("[analytics] $it") }
            server.received.forEach { println("[server] ${it.method} ${it.path}${it.query?.let { q -> "?$q" } ?: ""} ${it.body}") }
            UnityPlayer.messages.forEach { (obj, method, payload) -> println("[unity] $obj.$method($payload)") }
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    }
}
