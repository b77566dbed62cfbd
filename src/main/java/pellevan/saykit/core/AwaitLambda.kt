/*
 * Suspending callable that just delegates to the owner's await().
 */
package pellevan.saykit.core

class AwaitLambda(private val owner: Awaiter) {
    suspend operator fun invoke() {
        owner.await()
    }
}
