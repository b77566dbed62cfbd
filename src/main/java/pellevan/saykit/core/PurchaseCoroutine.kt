/*
 * Runs one purchase through BillingManager and shows a result dialog afterwards. The manager's
 * purchaseInProgress flag keeps a second flow from starting while one is running. A call that
 * finds the flag set logs the attempt, reports PurchaseInProgress and returns that error without
 * launching anything.
 */
package pellevan.saykit.core

import kotlinx.coroutines.withContext
import pellevan.saykit.R

internal class PurchaseCoroutine(
    private val manager: BillingManager,
    private val product: Product,
    private val offerToken: String?,
    private val params: PurchaseParams,
    private val accountId: String?,
    private val profileId: String?,
) {

    suspend operator fun invoke(): PurchaseResult {
        // Only one purchase flow may run at a time.
        if (manager.purchaseInProgress) {
            val error = PurchaseInProgress
            BillingLifecycle.log(manager.dependencies.logger, "BillingManager",
                "purchase", "Payment already in progress")
            val reporter = manager.dependencies.errorReporter
            // The error report runs on the reporter's io dispatcher, and the early return waits
            // until it completes.
            withContext(reporter.dependencies.coroutineDispatchers.io) {
                ReportErrorLambda(error, reporter, "purchase")()
            }
            return PurchaseResult(error)
        }
        // The flag is set before launching and cleared in finally, so an exception from
        // launchPurchase still leaves later purchases able to start.
        manager.purchaseInProgress = true
        val result = try {
            manager.launchPurchase(
                product, offerToken, params, accountId, profileId,
            )
        } finally {
            manager.purchaseInProgress = false
        }
        val dialogHost = manager.dependencies.dialogHost
        val error = result.error
        // Canceled and dismissed purchases show no dialog.
        if (error != PurchaseCanceled && error != PurchaseDismissed) {
            // Dialog texts by error: null means success, AlreadyOwned gets its own title and
            // message, and pending, deferred and awaiting approval share the pending texts. Any
            // other error gets the failed texts.
            val title: Int
            val message: Int
            val action: Int
            if (error == null) {
                title = R.string.sk_payments_purchase_success_title
                message = R.string.sk_payments_purchase_success_message
                action = R.string.sk_payments_purchase_success_action
            } else if (error == AlreadyOwned) {
                title = R.string.sk_payments_purchase_already_bought_title
                message = R.string.sk_payments_purchase_already_bought_message
                // AlreadyOwned reuses the failed dialog's action text.
                action = R.string.sk_payments_purchase_failed_action
            } else if (error != PurchasePending && error != PurchaseDeferred
                && error != PurchaseAwaitingApproval) {
                title = R.string.sk_payments_purchase_failed_title
                message = R.string.sk_payments_purchase_failed_message
                action = R.string.sk_payments_purchase_failed_action
            } else {
                title = R.string.sk_payments_purchase_pending_title
                message = R.string.sk_payments_purchase_pending_message
                action = R.string.sk_payments_purchase_pending_action
            }
            val dispatchers = dialogHost.dispatchers.coroutineDispatchers
            // The dialog is shown on the main dispatcher, and the result is returned only after
            // that call finishes.
            withContext(dispatchers.main) {
                ShowDialogLambda(dialogHost, title, message, action)()
            }
        }
        return result
    }
}
