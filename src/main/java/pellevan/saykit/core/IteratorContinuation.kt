/*
 * Continuation for AdBannerLoadController.loadBiddingBanner. On resume it saves the delivered
 * value in result and sets the top bit of spillState, keeping the lower bits. It then calls
 * loadBiddingBanner(false) again with itself as the continuation. It returns that call's value or
 * COROUTINE_SUSPENDED.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE", "EXPOSED_PROPERTY_TYPE")

package pellevan.saykit.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

class IteratorContinuation(
    val owner: AdBannerLoadController,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

    var instance: AdBannerLoadController? = null
    var key: String? = null
    var iterator: Iterator<*>? = null
    var offset: Long = 0L
    var index: Int = 0
    var count: Int = 0
    var ratio: Float = 0f
    var result: Any? = null
    var spillState: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        this.spillState = this.spillState or Integer.MIN_VALUE
        return suspend { this.owner.loadBiddingBanner(false) }.startCoroutineUninterceptedOrReturn(this)
    }
}
