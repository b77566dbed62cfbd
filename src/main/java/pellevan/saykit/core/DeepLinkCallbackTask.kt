/*
 * Runs as a suspend lambda on a scope. It reads the handler's callback at run time, not at
 * construction, so a callback set after the task was queued is still used.
 */
package pellevan.saykit.core

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Hands [json] to the game's deep-link callback; its failure is logged, never thrown. */
class DeepLinkCallbackTask(
    private val handler: DeepLinkHandler,
    private val json: String,
    private val message: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val callback = handler.callback
        if (callback == null) {
            handler.logger.warning("$message callback error: No callback")
            return
        }
        // Any throwable from the game's callback is logged under the message prefix and swallowed,
        // so the launching coroutine ends normally.
        runCatching { callback.onDeepLinkReceived(json) }
            .onFailure { handler.logger.log("$message callback exception", it) }
    }
}
