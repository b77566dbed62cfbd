// SuspendLambda and ContinuationImpl are internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE")

package pellevan.saykit.core

import com.adjust.sdk.AdjustAttribution

import kotlin.coroutines.jvm.internal.ContinuationImpl

import pellevan.saykit.SayKitConfig

/**
 * Continuation for AttributionManager.onAdjustAttributionChanged; source, attribution and config
 * are slots for values that must survive a suspension.
 */
class AttributionChangedContinuation(val host: AttributionManager, continuation: ContinuationImpl?) :
    ContinuationImpl(continuation) {

    var source: AttributionManager? = null

    var attribution: AdjustAttribution? = null

    var config: SayKitConfig? = null

    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Sets the sign bit of label, then re-enters the method with null and this continuation,
        // marking the call as a resumption rather than a fresh start.
        label = label or Int.MIN_VALUE
        return host.onAdjustAttributionChanged(null, this)
    }
}
