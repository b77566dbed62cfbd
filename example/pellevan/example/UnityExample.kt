package pellevan.example

import android.app.Activity
import com.unity3d.player.UnityPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import kotlinx.coroutines.runBlocking
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails
import com.android.billingclient.api.ProductDetails.PricingPhase
import com.android.billingclient.api.ProductDetails.PricingPhases
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import com.google.gson.Gson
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
import pellevan.saykit.core.ConfirmType
import pellevan.saykit.core.Product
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

            // The store sells coins and a VIP subscription, and the player has bought nothing.
            BillingClient.catalogue += listOf(
                ProductDetails("coins", BillingClient.ProductType.INAPP, "Coins", "A pile of coins", OneTimePurchaseOfferDetails(990_000, "USD", "$0.99")),
                ProductDetails(
                    "vip", BillingClient.ProductType.SUBS, "VIP", "Every level",
                    subscriptionOfferDetails = listOf(SubscriptionOfferDetails(null, "vip-base", PricingPhases(listOf(PricingPhase(4_990_000, "USD", "$4.99", "P1M"))))),
                ),
            )

            println("[example] SayKitBridge.init(\"example-app\", {\"disableBanner\":true})")
            SayKitBridge.init("example-app", """{"disableBanner":true}""")
            ShadowLooper.idleMainLooper()
            activity.start().resume()
            waitFor { UnityPlayer.messages.any { it[1] == "OnLocalizationsUpdated" } }

            val component = SayKit.component!!
            println("[example] app key: ${component.appKey}, config disableBanner=${SayKit.localConfig.disableBanner}")
            println("[example] connected: ${component.connectionMonitor.connectionState.value}")
            println("[example] in foreground: ${component.appLifecycleState.isForeground.value}")
            activity.pause().stop()
            ShadowLooper.idleMainLooper()
            println("[example] after the activity stops, in foreground: ${component.appLifecycleState.isForeground.value}")
            println("[example] game settings: ${SayKit.gameSettings}")
            println("[example] SayKit.getLocalization(\"greeting\", \"Sam\"): ${SayKit.getLocalization("greeting", "Sam")}")
            println("[example] SayKitBridge.getLocalization(\"sk_app_update_btn\"): ${SayKitBridge.getLocalization("sk_app_update_btn")}")

            // Billing: the catalogue, then a purchase the player cancels, then a restore.
            val products = runBlocking {
                SayKit.fetchProducts(listOf(Product("coins", ConfirmType.Consumable), Product("vip", ConfirmType.Subscription)))
            }
            println("[example] SayKit.fetchProducts: ${Gson().toJson(products.result)}")
            println("[example] SayKitBridge.purchaseProduct(\"coins\", ...)")
            SayKitBridge.purchaseProduct("coins", null, null, """{"id":"coins","product_type":"Consumable"}""")
            waitFor { UnityPlayer.messages.any { it[1] == "OnPurchaseProduct" } }
            println("[example] SayKitBridge.restorePurchases()")
            SayKitBridge.restorePurchases()
            waitFor { UnityPlayer.messages.any { it[1] == "OnRestorePurchases" } }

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
        while (!condition() && System.currentTimeMillis() < end) {
            // The store's screens and the dialogs run on the main thread.
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
