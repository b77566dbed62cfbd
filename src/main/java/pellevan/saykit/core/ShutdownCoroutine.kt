package pellevan.saykit.core

import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal class ShutdownCoroutine(
    private val firstJob: Job,
    private val secondJob: Job,
    private val owner: BannerController,
    private val task: MainTask,
) {
    // Cancels both jobs, then runs the task on the main dispatcher.
    suspend fun run() {
        firstJob.cancel()
        secondJob.cancel()
        // cancel does not wait for either job, so the task may start while they are still
        // finishing.
        withContext(owner.component.dispatchers.mainDispatcher.value) {
            task.run()
        }
    }
}
