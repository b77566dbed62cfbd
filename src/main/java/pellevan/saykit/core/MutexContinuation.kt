// ContinuationImpl is internal to the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package pellevan.saykit.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.sync.Mutex

/**
 * When resumed, this continuation re-enters manager.confirmPurchase with itself as the
 * continuation and null for the other four arguments.
 */
class MutexContinuation(@JvmField val manager: BillingManager, completion: Continuation<Any?>) : ContinuationImpl(completion) {
    /**
     * These mutable slots stay on this object between resumptions, and the class itself writes
     * only result and label.
     */
    @JvmField var firstValue: Any? = null
    @JvmField var secondValue: Any? = null
    @JvmField var thirdValue: Any? = null
    @JvmField var firstText: String? = null
    @JvmField var secondText: String? = null
    @JvmField var thirdText: String? = null
    @JvmField var mutex: Mutex? = null
    @JvmField var result: Any? = null
    @JvmField var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit keeps the low bits, so a label of 1 becomes -2147483647.
        label = label or Int.MIN_VALUE
        return manager.confirmPurchase(null, null, null, null, this)
    }
}
