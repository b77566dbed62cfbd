/*
 * FlowHostContinuation resumes this emit by calling it again with null.
 */
package pellevan.saykit.core

import kotlin.coroutines.Continuation

/** Emits in continuation-passing form; FlowHostContinuation re-enters it on resume. */
interface FlowHost {
    fun emit(value: Any?, continuation: Continuation<Any?>): Any?
}
