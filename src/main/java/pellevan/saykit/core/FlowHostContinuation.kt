// SuspendLambda and ContinuationImpl are internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE")

package pellevan.saykit.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * emit builds this when it suspends; on resume, invokeSuspend saves the result and calls emit
 * again with this same object.
 */
class FlowHostContinuation(val host: FlowHost, completion: Continuation<Any?>?) :
    ContinuationImpl(completion) {

    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // The sign bit marks this label as a resumption for emit, while the low bits keep the
        // saved step.
        label = label or Int.MIN_VALUE
        // null goes in as the value, so emit reads what it resumed with from result.
        return host.emit(null, this)
    }
}
