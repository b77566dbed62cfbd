/*
 * Logs the setup result's response code and debug message, then reports either a failure state or
 * a connected state through the owner's state.
 */
package pellevan.saykit.core

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

/**
 * Handles the result of the Google Play billing connection attempt.
 */
class BillingSetupFinishedLambda(
    private val result: BillingResult,
    private val owner: BillingConnection
) {
    suspend operator fun invoke() {
        val code = result.responseCode
        val msg = result.debugMessage

        owner.context.logger.log(
            tag = "GoogleBillingApi",
            msg = "onBillingSetupFinished",
            extra = "code=$code, message=$msg"
        )

        // Any code other than OK is a failure; the failure state keeps the whole BillingResult,
        // and connectJob is left as it is.
        if (code != BillingClient.BillingResponseCode.OK) {
            owner.state.emit(BillingSetupFailed(result))
        } else {
            // The connected state is emitted before the pending connect job is cancelled and
            // cleared.
            owner.state.emit(BillingConnected)
            owner.connectJob?.cancel()
            owner.connectJob = null
        }
    }
}
