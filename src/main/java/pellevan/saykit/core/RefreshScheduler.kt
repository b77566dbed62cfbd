/*
 * One suspending refresh operation; the caller resumes when it returns.
 */
package pellevan.saykit.core

/** Something RefreshCoroutine refreshes and waits for. */
interface RefreshScheduler {
    suspend fun refresh()
}
