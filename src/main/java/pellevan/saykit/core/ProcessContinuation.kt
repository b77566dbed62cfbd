// ContinuationImpl is internal to the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package pellevan.saykit.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * A frame that hands each resume back to config.process, passing itself so process can read the
 * result and label.
 */
class ProcessContinuation(@JvmField val config: AdConfig, completion: Continuation<Any?>) : ContinuationImpl(completion) {
    /**
     * The raw content of the latest Result, which process reads.
     */
    @JvmField var result: Any? = null
    /**
     * Step counter read by process; invokeSuspend only adds the sign bit.
     */
    @JvmField var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // The sign bit marks a resume, so process continues with this frame.
        label = label or Int.MIN_VALUE
        return config.process(this)
    }
}
