/*
 * Drives each billing task end to end through the public SayKit calls and the Unity bridge. It
 * checks the results against the BillingClient fields the tests set and read (catalogue, owned,
 * nextPurchase, outage, lastFlow), the requests the validation server received, the tracked events
 * and the database. Every test begins with start(), which builds a fresh SDK with the given config
 * and waits until billing is ready, so each test sees only its own state. Suspending calls go
 * through sync so the main looper keeps running while they wait, and answers sent to Unity are
 * read with unity().
 */
package pellevan.saykit.core

import com.adjust.sdk.Adjust
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pellevan.bridge.unity.SayKitBridge
import pellevan.saykit.SayKit
import pellevan.saykit.SayKitConfig
import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo

/** Each billing job, from the start. */
@RunWith(RobolectricTestRunner::class)
internal class BillingJobsTest : BillingTest() {
    @Test
    fun theConfigTurnsBillingAndValidationOnOrOff() {
        // With billing turned off it is never set up, so a restore fails at once with
        // NotInitializedError instead of reaching the store.
        start(SayKitConfig(disableBilling = true))
        assertEquals(NotInitializedError, sync { SayKit.restorePurchases() }.error)
        val noValidation = start(SayKitConfig(disablePurchaseValidation = true))
        assertTrue(noValidation.manager.active)
        // Turning validation off leaves the manager active; only the service's validation step is
        // off, while the default config keeps it on.
        assertFalse(noValidation.service.validationEnabled)
        assertTrue(start().service.validationEnabled)
    }

    @Test
    fun theCatalogueGivesPricesAndSubscriptionOffers() {
        val billing = start()
        // Prices come from micros in the catalogue: 990_000 is read as 0.99 and 4_990_000 as 4.99,
        // and the P1M period is written "1 m".
        val products = sync {
            SayKit.fetchProducts(listOf(Product("coins", ConfirmType.Consumable), Product("vip", ConfirmType.Subscription)))
        }.result
        // Only the offer with an id, "trial", appears as a discount, under its token "vip-trial";
        // the base offer with a null id is not listed.
        assertEquals(
            """[{"type":"Consumable","id":"coins","name":"Coins","description":"A pile of coins","price":0.99,""" +
                """"currencyCode":"USD","localizedPrice":"$0.99"},{"type":"Subscription","id":"vip","name":"VIP",""" +
                """"description":"Every level","price":4.99,"currencyCode":"USD","localizedPrice":"$4.99",""" +
                """"subscriptionPeriod":"1 m","subscriptionDiscounts":[{"token":"vip-trial","period":"1 m","price":4.99,""" +
                """"currencyCode":"USD","localizedPrice":"$4.99","paymentMode":"FreeTrial"}]}]""",
            Gson().toJson(products),
        )
        // The confirm type of each is kept for the purchases of it.
        assertEquals(
            listOf(DbProductInfo("coins", ConfirmType.Consumable), DbProductInfo("vip", ConfirmType.Subscription)),
            runBlocking { billing.database.productInfoDao().query(listOf("coins", "vip")) },
        )
    }

    @Test
    fun aPurchaseWithNoPaymentEndsCancelledAndShowsNoDialog() {
        // No nextPurchase is set, so the flow for coins is launched but the store takes no
        // payment, which the bridge reports to Unity as userCancelled.
        start()
        SayKitBridge.purchaseProduct("coins", null, null, """{"id":"coins","product_type":"Consumable"}""")
        val answer = unity("OnPurchaseProduct")
        assertFalse(answer["is_ok"].asBoolean)
        assertEquals("userCancelled", answer["error"].asJsonObject["code"].asString)
        assertEquals("coins", BillingClient.lastFlow!!.productDetails.productId)
        // A cancel shows no dialog and tracks no iap_android event.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(events("iap_android").isEmpty())
    }

    @Test
    fun aSubscriptionBoughtWithAnOfferIsValidatedReportedAndShown() {
        verdict("""{"success":true,"adjust_iap_token":"adj-token"}""")
        val billing = start()
        BillingClient.nextPurchase = purchase("vip", "tok-vip")
        // The second argument is the offer id; it picks the offer whose token then goes into the
        // billing flow.
        val info = sync { SayKit.purchaseProduct(Product("vip", ConfirmType.Subscription), "trial") }.result as PurchaseInfo

        assertEquals("tok-vip", info.transactionId)
        assertEquals("vip-trial", BillingClient.lastFlow!!.offerToken)
        // With no licence key the signature check decides nothing, so the server is asked.
        assertTrue(validations.single().body.contains(""""googleInvoiceId":"tok-vip""""))
        // The adjust_iap_token from the server's verdict becomes the event token sent to Adjust.
        assertEquals("adj-token", Adjust.events.single().eventToken)
        val event = JsonParser.parseString(events("iap_android").single()["extra"].asString).asJsonObject
        assertEquals("vip", event["product_id"].asString)
        assertEquals(4.99f, event["price"].asFloat)
        assertEquals("Purchase complete", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(
            listOf(DbProductInfo("vip", ConfirmType.Subscription)),
            runBlocking { billing.database.productInfoDao().query(listOf("vip")) },
        )
    }

    @Test
    fun boughtPurchasesAreListedConfirmedAndRestored() {
        verdict("""{"success":true}""")
        start()
        BillingClient.owned += listOf(purchase("coins", "tok-coins"), purchase("no_ads", "tok-no-ads"), purchase("vip", "tok-vip"))

        // The subscription vip is not among the unconfirmed purchases; only the two one-time
        // purchases are.
        @Suppress("UNCHECKED_CAST")
        val unconfirmed = sync { SayKit.getNonConfirmedProducts() }.result as List<PurchaseRecord>
        assertEquals(listOf("tok-coins", "tok-no-ads"), unconfirmed.map { it.purchase.transactionId })

        assertNull(sync { SayKit.confirmPurchase("coins", ConfirmType.Consumable, "tok-coins") }.error)
        // Confirming a consumable consumes it, so it leaves the owned list, and an sk_iap_accepted
        // event carries its product id.
        assertTrue(BillingClient.owned.none { it.purchaseToken == "tok-coins" })
        assertEquals("coins", events("sk_iap_accepted").single()["extra"].asString)

        // A restore confirms what is left unconfirmed.
        SayKitBridge.restorePurchases()
        val restored = unity("OnRestorePurchases")
        assertEquals("""["no_ads"]""", restored["products"].toString())
        assertEquals("tok-vip", restored["subscriptions"].asJsonArray.single().asJsonObject["purchase_token"].asString)
        // The restore acknowledges no_ads and the subscription, so afterwards nothing is left
        // unconfirmed and no_ads counts as confirmed.
        assertTrue(BillingClient.owned.all { it.isAcknowledged })
        val confirmed = sync { SayKit.getConfirmedProducts() }.result as RestoredPurchases
        assertEquals(listOf("no_ads"), confirmed.productIds)
        assertEquals(emptyList<Any>(), sync { SayKit.getNonConfirmedProducts() }.result)
    }

    @Test
    fun aConfirmationTheStoreCannotTakeIsKeptAndRetriedUntilItGoesThrough() {
        val billing = start()
        BillingClient.owned += purchase("no_ads", "tok-no-ads")
        var updated = 0
        SayKit.setPurchasesUpdatedCallback { updated++ }

        // SERVICE_UNAVAILABLE makes the store refuse the acknowledgement; confirm still returns
        // null, and the token goes into the stored failed list.
        BillingClient.outage = BillingResponseCode.SERVICE_UNAVAILABLE
        assertNull(sync { billing.confirmer.confirm("tok-no-ads") })
        until { billing.helper.attempts == 1 }
        // The token waits in purchaseStorage, typed NonConsumable, until a retry gets it through.
        assertEquals(listOf(FailedConfirmation("tok-no-ads", ConfirmType.NonConsumable)), billing.purchaseStorage.purchases.value)

        BillingClient.outage = null
        // Once the outage ends, the helper's retry acknowledges the purchase, clears the stored
        // list and calls the purchases-updated callback once.
        until { updated == 1 }
        assertEquals(emptyList<Any>(), billing.purchaseStorage.purchases.value)
        assertTrue(BillingClient.owned.single().isAcknowledged)
    }

    @Test
    fun offersAreLoggedOncePerIntervalAndExternalPurchasesGetTheServersAnswer() {
        start()
        // The second "sale" comes within the interval of the first, so only "sale" and "pack" are
        // logged: two events from three calls.
        listOf("sale", "sale", "pack").forEach { SayKit.trackInAppOffer(it, "discount") }
        until { events("inapp_offer").size == 2 }

        // The server refuses the purchase; the request body is sent as given and the server's
        // answer is returned to the caller as it came.
        verdict("""{"success":false}""")
        val request = """{"store":"google","currency":"USD","product_id":"coins","price":0.99,"transaction_id":"t",""" +
            """"signature":"s","signed_data":"{}"}"""
        assertEquals("""{"success":false}""", sync { SayKit.validateExternalPurchase(request) })
        assertEquals(request, validations.single().body)
        // Input that is null or not JSON gives null and is never sent; each of the three failures
        // is tracked as one iap_sdk_error with the text listed below.
        assertNull(sync { SayKit.validateExternalPurchase(null) })
        assertNull(sync { SayKit.validateExternalPurchase("not json") })
        until { events("iap_sdk_error").size == 3 }
        assertEquals(
            setOf(
                "validation failed: Response isn't success, productId=coins, price=0.99, currency=USD",
                "Input json is null or blank",
                "Failed to deserialize input json",
            ),
            events("iap_sdk_error").map { it["extra"].asString }.toSet(),
        )
    }
}
