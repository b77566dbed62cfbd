package pellevan.saykit.core

/** Emits in continuation-passing form; EmitContinuation4 re-enters it on resume. */
interface EmitCollector {
    fun emit(value: Any?, continuation: EmitContinuation4): Any?
}
