/*
 * Checks the rules under the billing tasks one at a time. These are how store response codes
 * become SDK errors, which validation path reaches the server, and how long a stored verdict is
 * reused. They also cover what a confirmation retry keeps, how its delay grows, and how the tables
 * store product types and validation times. As in the other billing tests, start() gives each test
 * a fresh SDK, and its BillingComponent's validator, helper, service and database are then called
 * directly instead of through SayKit.
 */
package pellevan.saykit.core

import androidx.room.util.performSuspending
import androidx.sqlite.execSQL
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.SayKit
import pellevan.saykit.a.validateInternalPurchase
import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseValidation

/** The rules the billing jobs rest on: error mapping, validation paths and cache, retries, tables. */
@RunWith(RobolectricTestRunner::class)
internal class BillingRulesTest : BillingTest() {
    @Test
    fun eachStoreAnswerMapsToItsError() {
        start()
        val errors = mapOf(
            BillingResponseCode.USER_CANCELED to UserCancelledError.instance,
            BillingResponseCode.NETWORK_ERROR to BillingNetworkError,
            BillingResponseCode.SERVICE_UNAVAILABLE to BillingUnavailableError,
            BillingResponseCode.BILLING_UNAVAILABLE to BillingUnavailableError,
            BillingResponseCode.ITEM_ALREADY_OWNED to AlreadyOwnedError.instance,
            BillingResponseCode.ITEM_NOT_OWNED to BillingNotOwnedError,
            BillingResponseCode.SERVICE_DISCONNECTED to GoogleDisconnectedError.instance,
        )
        // Each code is set as a standing outage, so both the restore and the product fetch fail
        // with it.
        for ((code, error) in errors) {
            BillingClient.outage = code
            assertEquals(error, sync { SayKit.restorePurchases() }.error)
            assertEquals(error, sync { SayKit.fetchProducts(listOf(Product("coins", ConfirmType.Consumable))) }.error)
        }
        // A code not in the map ends as UnknownBillingError, which brings the iap_sdk_error count
        // to 2 * 6 + 1 = 13: six non-cancel codes each failing two calls, plus this one.
        BillingClient.outage = 6
        assertTrue(sync { SayKit.restorePurchases() }.error is UnknownBillingError)
        // Every error but a cancel is reported as the SDK's billing error.
        until { events("iap_sdk_error").size == 2 * 6 + 1 }
    }

    @Test
    fun withNoLicenceKeyOnlyTheCachedValidationGoesOnToTheServer() {
        verdict("""{"success":true}""")
        val validator = start().validator
        // With no licence key validatePurchase gives RequestFailed without asking the server,
        // while validateInternalPurchase asks it, and a success with no Adjust token becomes
        // Success(null).
        assertEquals(RequestFailed, sync { validator.validatePurchase(0.99f, "coins", "t", "{}", "sig", "USD") })
        assertTrue(validations.isEmpty())
        assertEquals(ValidationDecision.Success(null), sync { validator.validateInternalPurchase("t", "{}", "sig", 0.99f, "USD", "o") })
        assertEquals(1, validations.size)
    }

    @Test
    fun storedValidationsAreReusedForTheirLifetime() {
        val billing = start()
        val dao = billing.database.validationDao()
        // Stored rows get timestamps of now minus an age on the component's clock, so the ages
        // below decide what counts as expired.
        val now = billing.currentDuration.value
        fun store(token: String, result: ValidationResult, valid: Boolean?, age: Duration) =
            runBlocking { dao.insert(DbPurchaseValidation(token, result, valid, now - age)) }
        fun validate(token: String) = sync { billing.validator.validateInternalPurchase(token, "{}", "sig", 0.99f, "USD", "o") }

        // A Valid verdict 23 hours old and Invalid and ClientError verdicts 50 minutes old are all
        // still reused, so none of the three calls reaches the server.
        store("valid", ValidationResult.Valid, true, 23.hours)
        store("invalid", ValidationResult.Invalid, false, 50.minutes)
        store("client-error", ValidationResult.ClientError, null, 50.minutes)
        assertEquals(ValidationDecision.Success(null), validate("valid"))
        assertEquals(ValidationDecision.NoResult, validate("invalid"))
        assertEquals(ValidationDecision.Ignored, validate("client-error"))
        assertTrue(validations.isEmpty())

        // A server error is never reused; the answer falls back on the verdict known before it.
        store("server-error", ValidationResult.ServerError, true, Duration.ZERO)
        assertEquals(ValidationDecision.Success(null), validate("server-error"))
        // No verdict is served yet, so the server call fails and the stored row keeps ServerError
        // as its last result.
        assertEquals(ValidationResult.ServerError, runBlocking { dao.get("server-error") }!!.lastResult)
        // An Invalid verdict 61 minutes old has run out, so the server is asked again; its token "
        // adj " is trimmed to "adj" and the row now records the purchase as valid.
        store("old-invalid", ValidationResult.Invalid, false, 61.minutes)
        verdict("""{"success":true,"adjust_iap_token":" adj "}""")
        assertEquals(ValidationDecision.Success("adj"), validate("old-invalid"))
        // Two requests in all: the server-error one and the expired one.
        assertEquals(2, validations.size)
        assertEquals(true, runBlocking { dao.get("old-invalid") }!!.isValidLastKnown)
    }

    @Test
    fun aRetryKeepsOnlyWhatTheStoreCouldNotTakeAndBacksOffUpTo30Seconds() {
        val billing = start()
        val retry = RetryFailedConfirmations(billing.service)
        // With no stored failures there is nothing to retry.
        assertEquals(RetryNothingToAccept, sync { retry.work("test") })
        BillingClient.owned += listOf(purchase("coins", "tok-coins"), purchase("no_ads", "tok-no-ads"))
        val failed = listOf(
            FailedConfirmation("tok-coins", ConfirmType.Consumable),
            FailedConfirmation("tok-no-ads", ConfirmType.NonConsumable),
            FailedConfirmation("tok-gone", ConfirmType.Consumable),
        )
        val dao = billing.database.failedConfirmationDao()
        // "tok-gone" is not owned by the store, unlike the other two.
        runBlocking { dao.replaceAll(failed) }

        BillingClient.outage = BillingResponseCode.SERVICE_DISCONNECTED
        // While the store is disconnected none of the three can be settled, so all stay stored and
        // the result is RetryPartiallyFailed.
        assertEquals(RetryPartiallyFailed, sync { retry.work("test") })
        assertEquals(failed.toSet(), runBlocking { dao.queryAll() }.toSet())
        // Consumed, acknowledged, or not owned: each is done with.
        BillingClient.outage = null
        assertEquals(RetryCompleted, sync { retry.work("test") })
        assertEquals(emptyList<Any>(), runBlocking { dao.queryAll() })
        // The consumable is consumed rather than acknowledged, so only no_ads shows as
        // acknowledged.
        assertEquals(listOf("tok-no-ads"), BillingClient.owned.filter { it.isAcknowledged }.map { it.purchaseToken })

        val helper = billing.helper
        // Three points of the backoff: 1 second with no attempts, 2.048 seconds after ten, and the
        // 30-second cap after fourteen, each read from the log line the schedule writes.
        for ((attempts, delay) in listOf(0 to "1s", 10 to "2.048s", 14 to "30s")) {
            helper.attempts = attempts
            helper.onReconfirmationFailed()
            assertTrue(ShadowLog.getLogs().any { it.msg == "[BillingReconfirmationHelper][schedule] delay = $delay" })
        }
        // onReconfirmationFailed leaves a scheduled job behind; cancelling it keeps it from
        // running into later tests.
        helper.reconfirmJob?.cancel()
    }

    @Test
    fun theTablesKeepTypesAndValidationsAndAProductWithNoTypeFailsTheRead() {
        val billing = start()
        val products = billing.database.productInfoDao()
        runBlocking {
            products.insert(listOf(DbProductInfo("coins", ConfirmType.Consumable), DbProductInfo("vip", ConfirmType.Subscription)))
            // A second insert with the same id replaces the type, and ids with no row, such as
            // "other", are left out of the result.
            products.insert(DbProductInfo("coins", ConfirmType.NonConsumable))
            assertEquals(
                listOf(DbProductInfo("coins", ConfirmType.NonConsumable), DbProductInfo("vip", ConfirmType.Subscription)),
                products.query(listOf("coins", "vip", "other")).sortedBy { it.id },
            )
            // Raw SQL writes a row into t3 with NULL in c2; reading it back as a product throws
            // IllegalStateException.
            performSuspending(billing.database, false, true) { it.execSQL("INSERT INTO t3 (c1, c2) VALUES ('typeless', NULL)") }
            assertThrows(IllegalStateException::class.java) { runBlocking { products.query(listOf("typeless")) } }

            val validations = billing.database.validationDao()
            validations.insert(DbPurchaseValidation("t", ValidationResult.Valid, true, 5.hours))
            // resetValidationTimes sets every stored validation timestamp to zero, as the 5-hour
            // one shows.
            billing.purchaseStorage.resetValidationTimes()
            assertEquals(Duration.ZERO, validations.get("t")!!.timestamp)
        }
    }
}
