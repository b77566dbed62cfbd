// SuspendLambda and ContinuationImpl are internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package pellevan.saykit.core

import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation for LiveUpdatesRepository.readData; on resume it keeps the raw outcome in result
 * and calls readData again with itself.
 */
internal class ReadDataContinuation(val host: LiveUpdatesRepository, continuation: ContinuationImpl?) :
    ContinuationImpl(continuation) {

    var source: LiveUpdatesRepository? = null

    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // The sign bit marks this call as a resumption.
        label = label or Int.MIN_VALUE
        return host.readData(this)
    }
}
