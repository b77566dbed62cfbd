/*
 * Exposes one suspend call, so other code can wait on a part without knowing its type.
 */
package pellevan.saykit.core

/** A part that can be waited for; AwaitLambda waits through it. */
interface Awaiter {
    suspend fun await()
}
