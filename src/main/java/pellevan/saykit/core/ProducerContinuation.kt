/*
 * Keeps state for a suspending call into FlowProducers.produce: fields hold a producer scope, a
 * banner controller and saved values. invokeSuspend stores the resumed value, sets the sign bit of
 * label and calls produce again with this object as its continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package pellevan.saykit.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.channels.ProducerScope

class ProducerContinuation(continuation: Continuation<Any?>?) : ContinuationImpl(continuation) {
    var producerScope: ProducerScope<Any?>? = null
    var controller: BannerController? = null
    var savedObject: Any? = null
    var savedLong: Long = 0
    var result: Any? = null
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // ORing in the sign bit leaves the low bits of label unchanged.
        label = label or Int.MIN_VALUE
        // Runs the block on the current thread and returns its value or COROUTINE_SUSPENDED.
        return suspend { FlowProducers.produce(null, null, null) }.startCoroutineUninterceptedOrReturn(this)
    }
}
