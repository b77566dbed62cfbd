package pellevan.saykit.core

import kotlin.coroutines.CoroutineContext

/** Runs a block on its own, after the caller's current work, in the SDK's scope. */
interface BlockRunner {
    /** [context] adds to the scope's context; null keeps the scope's own. */
    fun runBlock(context: CoroutineContext?, block: suspend () -> Unit)
}
