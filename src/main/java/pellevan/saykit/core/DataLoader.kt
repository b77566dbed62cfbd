/*
 * Lets callers that hold a raw continuation invoke a load directly. The result is either a value
 * or the coroutine suspension marker.
 */
package pellevan.saykit.core

import kotlin.coroutines.Continuation

/** A load run in continuation-passing form; LoadContinuation re-enters it on resume. */
interface DataLoader {
    fun load(continuation: Continuation<Any?>): Any?

    companion object {
        fun load(host: DataLoader, continuation: Continuation<Any?>): Any? = host.load(continuation)
    }
}
