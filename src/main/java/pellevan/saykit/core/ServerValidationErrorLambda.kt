// SuspendLambda and ContinuationImpl are internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package pellevan.saykit.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

/**
 * Suspend lambda that reports a server validation error to AnalyticsReporter under the captured
 * tag; its argument is ignored.
 */
class ServerValidationErrorLambda(
    val owner: AnalyticsReporter,
    val tag: String,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val fn = ServerValidationErrorLambda(owner, tag, completion as Continuation<Any?>)
        return fn as Continuation<Unit>
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val fn = ServerValidationErrorLambda(owner, tag, p2 as Continuation<Any?>)
        // invoke builds a fresh instance and runs it at once, so each call reports exactly one
        // error.
        return fn.invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        // Every call reports the same fixed message, with null as the last argument.
        AnalyticsReporter.logError(owner, tag, "server validation error", null)
        return Unit
    }
}
