// SuspendLambda and ContinuationImpl are internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package pellevan.saykit.core

import com.applovin.mediation.ads.MaxRewardedAd

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.onEach

/**
 * Coroutine body that observes one MaxRewardedAd and pipes its events into owner.events until the
 * flow ends.
 */
class RewardedAdFlowLambda(
    val owner: RewardedAdOwner,
    val ad: MaxRewardedAd,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    var label: Int = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val fn = RewardedAdFlowLambda(owner, ad, completion as Continuation<Any?>)
        return fn as Continuation<Unit>
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val fn = RewardedAdFlowLambda(owner, ad, p2 as Continuation<Any?>)
        return fn.invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                // channelFlow is cold, so observeRewardedAd starts only when collect begins, and
                // it runs inside the flow's producer scope.
                var flow: Flow<Any> = channelFlow<AdEvent> { observeRewardedAd(ad, owner) }
                // Each event passes through RewardedAdOnEachLambda before it reaches the
                // collector.
                flow = flow.onEach(RewardedAdOnEachLambda(owner, null))
                // Calls the suspending collect with this lambda as its continuation.
                val collect = flow::collect as Function2<Any?, Continuation<Unit>, Any?>
                // Set before collecting so that resuming after a suspended collect reaches the
                // label 1 branch.
                label = 1
                // If collect suspends, COROUTINE_SUSPENDED is passed up, and this body resumes
                // only when collection ends or fails.
                if (collect.invoke(owner.events, this as Continuation<Unit>) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            // Rethrows any failure raised while collecting.
            1 -> result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
