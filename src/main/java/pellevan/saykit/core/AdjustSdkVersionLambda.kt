package pellevan.saykit.core

import com.adjust.sdk.Adjust
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends the coroutine until the Adjust SDK version callback is executed
 * and returns the version it reports.
 */
class AdjustSdkVersionLambda {

    /**
     * Executes the lambda to retrieve the Adjust SDK version.
     *
     * It uses [suspendCancellableCoroutine] to wrap the callback-based
     * [Adjust.getSdkVersion] method into a suspending function.
     */
    suspend fun run(): String = suspendCancellableCoroutine { continuation ->
        val callback = SdkVersionReadListener(continuation)
        // Only the listener holds the continuation, so if Adjust never calls it back, run() stays
        // suspended until cancelled.
        Adjust.getSdkVersion(callback)
    }
}
