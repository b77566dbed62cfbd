/*
 * On resume emit receives null; the real value waits in the continuation.
 */
package pellevan.saykit.core

/** Emits in continuation-passing form; EmitCollectorContinuation re-enters it on resume. */
interface EmitCollector {
    fun emit(value: Any?, continuation: EmitCollectorContinuation): Any?
}
