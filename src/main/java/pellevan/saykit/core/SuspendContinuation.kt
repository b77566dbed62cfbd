/*
 * Keeps state for a suspending GoogleBillingService.runRequest call: invokeSuspend records the
 * resumed value, sets the sign bit of label and calls runRequest on owner again with itself,
 * returning that result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package pellevan.saykit.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class SuspendContinuation(val owner: GoogleBillingService, continuation: Continuation<Any?>?) : ContinuationImpl(continuation) {
    var firstString: String? = null
    var secondString: String? = null
    var savedOwner: GoogleBillingService? = null
    var result: Any? = null
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        label = label or Int.MIN_VALUE
        return owner.runRequest(this)
    }
}
