/*
 * Gives the billing tests their shared setup and helpers. Before each test store() clears the
 * BillingClient and other recorded state and puts the three products on sale. start() then builds
 * a new SDK and returns its BillingComponent once billing is ready. sync and until let the test
 * thread wait while still running the main looper, where the SDK does part of its work. events,
 * unity and validations read back what the SDK tracked, sent to Unity or sent for validation.
 */
package pellevan.saykit.core

import android.app.Activity
import com.adjust.sdk.Adjust
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.PricingPhase
import com.android.billingclient.api.ProductDetails.PricingPhases
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import com.android.billingclient.api.Purchase
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import pellevan.saykit.SayKit
import pellevan.saykit.SayKitConfig
import pellevan.saykit.SdkTest

/** Billing against the Play Billing stand-in, which sells [catalogue] and sells nothing unpaid. */
internal abstract class BillingTest : SdkTest() {
    /**
     * Prices are in micros, so 990_000 is 0.99 USD.
     */
    protected val coins = ProductDetails(
        "coins", BillingClient.ProductType.INAPP, "Coins", "A pile of coins",
        ProductDetails.OneTimePurchaseOfferDetails(990_000, "USD", "$0.99"),
    )
    protected val noAds = ProductDetails(
        "no_ads", BillingClient.ProductType.INAPP, "No ads", "The game without ads",
        ProductDetails.OneTimePurchaseOfferDetails(2_990_000, "USD", "$2.99"),
    )
    /**
     * vip has two offers: a base one with no offer id, and a "trial" one whose first phase is free
     * for P10D before the P1M price.
     */
    protected val vip = ProductDetails(
        "vip", BillingClient.ProductType.SUBS, "VIP", "Every level",
        subscriptionOfferDetails = listOf(
            SubscriptionOfferDetails(null, "vip-base", PricingPhases(listOf(PricingPhase(4_990_000, "USD", "$4.99", "P1M")))),
            SubscriptionOfferDetails(
                "trial", "vip-trial",
                PricingPhases(listOf(PricingPhase(0, "USD", "Free", "P10D"), PricingPhase(4_990_000, "USD", "$4.99", "P1M"))),
            ),
        ),
    )

    @Before
    fun store() {
        // These fields live in shared objects, so they are reset before each test or they would
        // carry over between tests.
        BillingClient.reset()
        BillingClient.catalogue += listOf(coins, noAds, vip)
        Adjust.events.clear()
        UnityPlayer.messages.clear()
    }

    /** Starts the SDK in a resumed activity and waits until billing has read its config. */
    protected fun start(config: SayKitConfig = SayKitConfig()): BillingComponent {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        // Clearing the component makes init build a new one rather than reuse the last test's.
        SayKit.component = null
        SayKit.init(activity, "app-key", config)
        val billing = SayKit.component!!.billingComponent
        // The start turns billing on or off once it is done.
        until { billing.purchaseStorage.purchases.value != null && billing.manager.active == !config.disableBilling }
        Thread.sleep(50)
        return billing
    }

    /** Runs [block] off the main thread and keeps the main looper going until it ends. */
    @OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
    protected fun <T> sync(block: suspend () -> T): T {
        // The block runs on Dispatchers.IO so the test thread is free to idle the main looper;
        // getCompleted returns the value or rethrows the block's exception.
        val result = GlobalScope.async(Dispatchers.IO) { block() }
        until { result.isCompleted }
        return result.getCompleted()
    }

    protected fun until(condition: () -> Boolean) {
        // Waits at most 10 seconds, idling the main looper every 10 ms, then fails with "timed
        // out".
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    protected fun purchase(id: String, token: String) = Purchase(listOf(id), token, "GPA.$token")

    /** The events of [name] tracked so far, stored or sent. */
    protected fun events(name: String): List<JsonObject> {
        // Up to 1000 stored events are read, and events already sent are taken from the server's
        // record, so an event is found whether or not it has been flushed.
        val stored = runBlocking { SayKit.component!!.analyticsStorage.getEvents(emptyList(), 1000) }
            .map { JsonParser.parseString(it.payload.decodeToString()).asJsonObject }
        return (stored + server.events).filter { it.get("name").asString == name }
    }

    protected fun unity(method: String): JsonObject {
        // Waits for a message to the given Unity method and parses its payload, the third element,
        // taking the latest if there are several.
        until { UnityPlayer.messages.any { it[1] == method } }
        return JsonParser.parseString(UnityPlayer.messages.last { it[1] == method }[2]).asJsonObject
    }

    /** The validation server's verdict on every purchase. */
    protected fun verdict(json: String) = serve("iap/verify.json", json)

    /**
     * Only requests to the verify path for this app key count.
     */
    protected val validations get() = server.received.filter { it.path == "/iap/verify/app-key" }
}
