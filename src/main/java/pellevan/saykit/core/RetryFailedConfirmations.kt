/*
 * Loads the stored failed confirmations on the IO dispatcher and sends each one to the billing
 * connection again, then sorts it by the error that comes back. A network, GoogleDisconnectedError
 * or service-unavailable error keeps it for another retry. Success or any other error completes
 * the purchase on the default dispatcher. The kept list is then saved back on the IO dispatcher.
 * The outcome reports whether nothing was stored, all were completed, or some remain. The public
 * work delegates to a GoogleBillingService extension so that the body can reach the service's
 * services.
 */
package pellevan.saykit.core

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import pellevan.saykit.feature.purchase.data.db.model.DbFailedConfirmation

// Consumes or acknowledges every stored failed confirmation again. Confirmations that fail
// with a network, disconnect or unavailability error are stored again for a later retry;
// all others are completed in the purchase store.
@Suppress("UNCHECKED_CAST")
internal class RetryFailedConfirmations(private val service: GoogleBillingService) {
suspend fun work(reason: RetryReason): RetryOutcome = service.work(reason)

private suspend fun GoogleBillingService.work(reason: RetryReason): RetryOutcome {
    Log.write(services.logger(), "GoogleBilling", "retryFailedConfirmations", "reason=$reason")

    val loadStore = services.failedConfirmationStore()
    val confirmations = withContext(
        (loadStore.services.dispatchers() as AppDispatchers).io.value,
        LoadFailedConfirmations(loadStore, null) as suspend CoroutineScope.() -> List<DbFailedConfirmation>,
    )
    // An empty store returns early, so nothing is saved back and no billing call is made.
    if (confirmations.isEmpty()) {
        Log.write(services.logger(), "GoogleBilling", "retryFailedConfirmations", "nothing to accept")
        return RetryNothingToAccept
    }

    val remaining = ArrayList<DbFailedConfirmation>()
    val operation = "retryFailedConfirmations"

    for (confirmation in confirmations) {
        val connection = services.billingConnection()
        // Consumable products are consumed; every other product type is acknowledged.
        val result: BillingResult = if (confirmation.productType == ConfirmType.Consumable) {
            connection.consume(confirmation.purchaseToken)
        } else {
            connection.acknowledge(confirmation.purchaseToken)
        }

        // USER_CANCELED is logged here directly, the other failures go through reportFailure, and
        // OK yields no error.
        val errorResult: BillingErrorResult? = when (result.responseCode) {
            BillingResponseCode.USER_CANCELED -> {
                val error = UserCanceledError
                Log.write(services.logger(), "GoogleBilling", operation, "error=$error operation=accept")
                BillingErrorResult(error)
            }
            BillingResponseCode.NETWORK_ERROR -> reportFailure(BillingNetworkError, operation, "accept")
            BillingResponseCode.BILLING_UNAVAILABLE -> reportFailure(ServiceUnavailableError, operation, "accept")
            BillingResponseCode.SERVICE_UNAVAILABLE -> reportFailure(ServiceUnavailableError, operation, "accept")
            BillingResponseCode.ITEM_ALREADY_OWNED -> reportFailure(ItemAlreadyOwnedError, operation, "accept")
            BillingResponseCode.ITEM_NOT_OWNED -> reportFailure(ItemNotOwnedError, operation, "accept")
            BillingResponseCode.SERVICE_DISCONNECTED -> reportFailure(ServiceDisconnectedError, operation, "accept")
            BillingResponseCode.OK -> null
            else -> reportFailure(
                BillingErrorMapper.map(result, "Reconfirmation failed [${confirmation.purchaseToken}]"),
                operation,
                "accept"
            )
        }

        val error = errorResult?.error
        // Only these three error types keep the confirmation. For example, BILLING_UNAVAILABLE
        // maps to ServiceUnavailableError and is kept, while ITEM_ALREADY_OWNED is completed like
        // OK.
        if (error != null && (error is BillingNetworkError || error is GoogleDisconnectedError || error is ServiceUnavailableError)) {
            remaining.add(confirmation)
        } else {
            val purchaseStore = services.purchaseStore()
            withContext(
                (purchaseStore.services.dispatchers() as AppDispatchers).default.value,
                CompletePurchase(
                    purchaseStore,
                    confirmation.purchaseToken,
                    confirmation.productType,
                    null
                ) as suspend CoroutineScope.() -> Any?,
            )
        }
    }

    val saveStore = services.failedConfirmationStore()
    // The kept confirmations are passed for saving even when the list is empty.
    withContext(
        (saveStore.services.dispatchers() as AppDispatchers).io.value,
        SaveFailedConfirmations(saveStore, remaining, null) as suspend CoroutineScope.() -> Any?,
    )

    // With three stored and one NETWORK_ERROR, one is kept and the result is RetryPartiallyFailed.
    return if (remaining.isEmpty()) {
        RetryCompleted
    } else {
        RetryPartiallyFailed
    }
}
}
