/*
 * Stores the resumed result and sets the top bit of label while keeping its lower bits. It then
 * calls GoogleBillingService.retryFailedConfirmations again with itself, so that call can read
 * label, L$0 and L$1. The suppression lets it extend the internal ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package pellevan.saykit.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Holds the suspended state of GoogleBillingService.retryFailedConfirmations.
internal class StateMachineContinuation(
    @JvmField val service: GoogleBillingService,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    @JvmField
    var `L$0`: GoogleBillingService? = null

    @JvmField
    var `L$1`: String? = null

    @JvmField
    var result: Any? = null

    @JvmField
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or kotlin.Int.MIN_VALUE
        return service.retryFailedConfirmations(null, this as Continuation<Unit>)
    }
}
