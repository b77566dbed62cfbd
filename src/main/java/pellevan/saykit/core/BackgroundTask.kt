/*
 * A single suspend unit of work with no scope of its own; it runs in whatever coroutine calls run.
 */
package pellevan.saykit.core

/** Work that BackgroundTaskRunner runs in the caller's coroutine. */
interface BackgroundTask {
    suspend fun run()
}
