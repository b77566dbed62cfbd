/*
 * Suspending receiver of values; emit may return any result, including null.
 */
package pellevan.saykit.core

/** Takes a message; MessageSinkContinuation re-enters it on resume. */
interface MessageSink {
    suspend fun emit(value: Any?): Any?
}
