/*
 * Runs the wrapped BackgroundTask inside the calling coroutine whenever run is called.
 */
package pellevan.saykit.core

import kotlinx.coroutines.CoroutineScope

internal class BackgroundTaskRunner(private val task: BackgroundTask) {
    suspend fun run(coroutineScope: CoroutineScope) {
        task.run()
    }
}
