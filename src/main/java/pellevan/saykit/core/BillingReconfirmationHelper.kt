package pellevan.saykit.core

import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

internal class BillingReconfirmationHelper(
    delegate: BillingServices
) : Stores.ReconfirmationProvider, Stores.BillingContext by delegate {

    var reconfirmJob: Job? = null
    var attempts = 0
    val events = MutableSharedFlow<PurchasesUpdatedReceived>()
    val deps = delegate

    /** Sent each time the failed confirmations all went through. */
    val confirmedPurchases: Flow<PurchasesUpdatedReceived> get() = events
    
    val minDelay: Duration = 1.seconds
    val maxDelay: Duration = 30.seconds

    /**
     * Confirms the failed confirmations again. The game hears when they all went through; while
     * some still fail, another try is scheduled.
     */
    suspend fun reconfirm() {
        logger.log(tag = "BillingReconfirmationHelper", msg = "reconfirm", extra = null)
        when (deps.billingService.retryFailedConfirmations("reconfirm")) {
            RetryCompleted -> events.emit(PurchasesUpdatedReceived)
            RetryPartiallyFailed -> onReconfirmationFailed()
            else -> Unit
        }
    }

    /**
     * Schedules a retry with exponential backoff after a failed reconfirmation.
     */
    fun onReconfirmationFailed() {
        logger.log(
            tag = "BillingReconfirmationHelper",
            msg = "onReconfirmationFailed",
            extra = null
        )

        // Nothing here resets attempts, so the delay keeps growing across failures until it hits
        // the cap.
        attempts++

        // Exponential backoff, clamped between minDelay and maxDelay
        val delayMillis = 2.0.pow(attempts.toDouble())
            .toInt()
            .toLong()
            .coerceIn(minDelay.inWholeMilliseconds, maxDelay.inWholeMilliseconds)

        scheduleRetry(delayMillis.milliseconds)
    }

    /**
     * Schedules the retry sequence.
     */
    fun scheduleRetry(delay: Duration) {
        logger.log(
            tag = "BillingReconfirmationHelper",
            msg = "schedule",
            extra = "delay = $delay"
        )

        // Cancelling first keeps at most one retry job pending.
        reconfirmJob?.cancel()
        
        reconfirmJob = scope.launch(block = ReconfirmationJob(delayDuration = delay, host = this))
    }
}
