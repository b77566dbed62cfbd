// ContinuationImpl is internal to the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package pellevan.saykit.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Resuming re-enters Initializer.prepareCore with this object, and savedInitializer, result and
 * label stay on it between calls.
 */
internal class ResumeContinuation(@JvmField val initializer: Initializer, completion: Continuation<Any?>) : ContinuationImpl(completion) {
    @JvmField var savedInitializer: Initializer? = null
    @JvmField var result: Any? = null
    @JvmField var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // The unwrapped value is stored, not the Result wrapper, and the sign bit below is set the
        // same way.
        this.result = result.value
        label = label or Int.MIN_VALUE
        return Initializer.prepareCore(initializer, this)
    }
}
