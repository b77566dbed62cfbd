// SuspendLambda and ContinuationImpl are internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE")

package pellevan.saykit.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

/**
 * Two-argument suspend lambda that returns its Boolean argument unchanged: true yields true and
 * false yields false.
 */
class BoolFlagLambda(completion: Continuation<Any?>?) :
    SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    var enabled: Boolean = false

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val fn = BoolFlagLambda(completion as Continuation<Any?>)
        // A value that is not a Boolean throws ClassCastException here.
        fn.enabled = value as Boolean
        return fn as Continuation<Unit>
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val fn = BoolFlagLambda(p2 as Continuation<Any?>)
        fn.enabled = p1 as Boolean
        // Returns the flag directly without going through invokeSuspend; the result is the same.
        return fn.enabled
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        return enabled
    }
}
