// SuspendLambda and ContinuationImpl are internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package pellevan.saykit.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

/**
 * Suspend lambda that writes one billing log line with source BillingManager, the captured tag and
 * the event's text; its argument is ignored.
 */
class BillingLogLambda(
    val owner: BillingManager,
    val tag: String,
    val event: ProductsResult,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // create drops value, since the log line needs only the captured owner, tag and event.
        val fn = BillingLogLambda(owner, tag, event, completion as Continuation<Any?>)
        return fn as Continuation<Unit>
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val fn = BillingLogLambda(owner, tag, event, p2 as Continuation<Any?>)
        return fn.invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // A failure handed in on resume is rethrown here, before anything is logged.
        result.getOrThrow()
        Log.log(owner.services.logger, "BillingManager", tag, event.toString())
        return Unit
    }
}
