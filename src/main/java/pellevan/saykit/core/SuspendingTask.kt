/*
 * Following Kotlin's convention, execute either returns the result directly or returns the
 * suspended marker.
 */
package pellevan.saykit.core

import kotlin.coroutines.Continuation

/** A task run in continuation-passing form; ExecuteContinuation re-enters it on resume. */
interface SuspendingTask {
    fun execute(continuation: Continuation<Any?>): Any?
}
