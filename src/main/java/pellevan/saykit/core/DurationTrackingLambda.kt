// SuspendLambda and ContinuationImpl are internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package pellevan.saykit.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

/**
 * Updates the session's visible-time total each time a Boolean visibility signal arrives, and does
 * nothing while tracker.enabled is false.
 */
class DurationTrackingLambda(
    val tracker: RewardedAdSession,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    var active: Boolean = false

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val fn = DurationTrackingLambda(tracker, completion as Continuation<Any?>)
        fn.active = value as Boolean
        return fn as Continuation<Unit>
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val fn = DurationTrackingLambda(tracker, p2 as Continuation<Any?>)
        fn.active = p1 as Boolean
        return fn.invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        val visible = active
        val t = tracker
        val show = t.enabled
        if (!show) {
            return Unit
        }
        // Becoming visible restarts the clock only if it was paused, so a repeated true keeps the
        // earlier startTime.
        if (visible) {
            if (t.paused && show) {
                t.startTime = t.clock.getCurrentDuration().value
                t.paused = false
            }
        } else if (!t.paused && show) {
            val now = t.clock.getCurrentDuration().value
            t.accumulated += now - t.startTime
            t.paused = true
        }
        return Unit
    }
}
