/*
 * Reads the number of stored analytics events from the storage's DAO inside a coroutine, logging
 * the call first. State 0 logs, takes the DAO and starts getEventsCount(). It returns the count
 * directly if the query completes without suspending. State 1 returns the count delivered on
 * resumption, or rethrows its failure.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE", "EXPOSED_PROPERTY_TYPE", "UNCHECKED_CAST")

package pellevan.saykit.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda

class EventsCountLambda(
    val owner: AnalyticsStorage,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    var label: Int = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return EventsCountLambda(
            owner,
            completion as Continuation<Any?>,
        )
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // A new instance is built per call, with the second argument as its completion, so each
        // call logs and queries once.
        return EventsCountLambda(owner, p2 as Continuation<Any?>?).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                this.owner.services.getLogger()
                    .debug("[AnalyticsStorage][getEventsCount]")
                val d = this.owner.eventsDao
                // The label is set before the query so a resume skips the log and does not run
                // getEventsCount() a second time.
                label = 1
                // Returns the count or COROUTINE_SUSPENDED; after a suspension the count arrives as the result of state 1.
                return suspend { d.getEventsCount() }.startCoroutineUninterceptedOrReturn(this)
            }
            1 -> return result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }
}
