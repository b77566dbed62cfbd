// Stand-in for the maker's shared library (pellevan.shared): its coroutine helpers that the SDK calls.
package pellevan.shared.util

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren

/** Rethrows a cancellation, so a catch-all does not swallow it. */
fun throwIfCancel(e: Throwable) {
    if (e is CancellationException) throw e
}

/** Cancels the scope's running work and keeps the scope usable. */
fun CoroutineScope.clear() = coroutineContext.cancelChildren()
