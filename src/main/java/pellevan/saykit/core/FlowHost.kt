package pellevan.saykit.core

import kotlin.coroutines.Continuation

/** Emits in continuation-passing form; FlowEmitContinuation2 re-enters it on resume. */
interface FlowHost {
    fun emit(value: Any?, continuation: Continuation<Any?>): Any?
}
