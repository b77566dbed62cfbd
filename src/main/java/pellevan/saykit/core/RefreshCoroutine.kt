/*
 * Each call to run performs one scheduler refresh and suspends until it returns.
 */
package pellevan.saykit.core

class RefreshCoroutine(
    private val scheduler: RefreshScheduler
) {

    suspend fun run() {
        scheduler.refresh()
    }
}
