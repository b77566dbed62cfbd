/*
 * Continuation for SuspendingTask.execute. On resumption it stores the delivered value in result
 * and sets the top bit of spillState with MIN_VALUE, keeping the lower bits. It then calls execute
 * again, passing itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package pellevan.saykit.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ExecuteContinuation(
    val owner: SuspendingTask,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

    var instance: SuspendingTask? = null
    var result: Any? = null
    var spillState: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        this.spillState = this.spillState or Integer.MIN_VALUE
        return this.owner.execute(this)
    }
}
