// SuspendLambda and ContinuationImpl are internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package pellevan.saykit.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

/**
 * Suspend lambda that logs each filter event under the loader's tag as [tag][event] followed by
 * the event.
 */
class EventLogLambda(
    val owner: InterstitialPostBiddingLoader,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    var event: Any? = null

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val fn = EventLogLambda(owner, completion as Continuation<Any?>)
        fn.event = value
        return fn as Continuation<Unit>
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val fn = EventLogLambda(owner, p2 as Continuation<Any?>)
        // invoke casts to FilterEvent at once. create stores any value, and the cast happens in
        // invokeSuspend instead, where a wrong type throws ClassCastException.
        fn.event = p1 as FilterEvent
        return fn.invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        val evt = event as FilterEvent
        owner.host.logger.log("[${owner.tag}][event] $evt")
        return Unit
    }
}
