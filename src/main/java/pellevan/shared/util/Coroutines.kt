package pellevan.shared.util

import kotlin.coroutines.cancellation.CancellationException

/** Rethrows a cancellation, so a catch-all does not swallow it. */
fun throwIfCancel(e: Throwable) {
    if (e is CancellationException) throw e
}
