/*
 * Suspends until the interstitial loader's reload event stream emits, then returns that first
 * event. State 0 wraps the loader's reloadEvents in a ReloadEventFlow and starts a suspending
 * first(). State 1 returns the value it is resumed with, or rethrows its failure. The owner's
 * services must supply an InterstitialLoader, or the cast throws.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package pellevan.saykit.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.flow.first

class AwaitFirstEventLambda(
    val owner: InterstitialWaiter,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    var label: Int = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return AwaitFirstEventLambda(
            owner,
            completion as Continuation<Any?>,
        )
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Each invoke builds a fresh instance whose completion is the caller's continuation, so
        // every call starts again at state 0.
        return AwaitFirstEventLambda(owner, p2 as Continuation<Any?>?).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                val events = (owner.services.getInterstitialLoader() as InterstitialLoader).reloadEvents
                val flow = ReloadEventFlow(events)
                // The label moves to 1 before first() starts, so a resume returns the event
                // instead of building a second flow.
                label = 1
                // Returns the first item or COROUTINE_SUSPENDED; after a suspension the item arrives as the result of state 1.
                return suspend { flow.first() }.startCoroutineUninterceptedOrReturn(this)
            }
            1 -> return result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }
}
