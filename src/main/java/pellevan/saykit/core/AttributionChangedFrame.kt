// The frame's caller is internal to ContinuationImpl, which is internal to the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package pellevan.saykit.core

import com.adjust.sdk.AdjustAttribution
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * The continuation-passing form that AttributionChangedContinuation re-enters: the change the
 * frame keeps is handled, and the frame's caller gets the end.
 */
fun AttributionManager.onAdjustAttributionChanged(
    attribution: AdjustAttribution?,
    frame: AttributionChangedContinuation,
): Any? {
    // A null attribution falls back to the one the frame keeps; with neither, the call ends at
    // once with Unit and nothing is handled.
    val change = attribution ?: frame.attribution ?: return Unit
    // Runs the handler on this thread without dispatch. The result is COROUTINE_SUSPENDED while
    // the handler waits, and completion is resumed once it finishes.
    @Suppress("UNCHECKED_CAST")
    return suspend { onAdjustAttributionChanged(change) }
        .startCoroutineUninterceptedOrReturn(frame.completion as Continuation<Unit>)
}
