package pellevan.saykit.core

/** Takes a message; EmitContinuation3 re-enters it on resume. */
interface MessageSink {
    suspend fun emit(value: Any?): Any?
}
