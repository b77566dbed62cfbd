/*
 * Continuation for AppLovinMediation.initialize. On resume it saves the delivered value in result
 * and sets the top bit of spillState with MIN_VALUE, leaving the lower bits unchanged. It then
 * calls initialize again with itself as the continuation, returning its value or
 * COROUTINE_SUSPENDED.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package pellevan.saykit.core

import com.applovin.sdk.AppLovinSdk
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

class InitializeContinuation(
    val owner: AppLovinMediation,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

    var instance: AppLovinMediation? = null
    var firstSdk: AppLovinSdk? = null
    var secondSdk: AppLovinSdk? = null
    var result: Any? = null
    var spillState: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        this.spillState = this.spillState or Integer.MIN_VALUE
        return suspend { this.owner.initialize() }.startCoroutineUninterceptedOrReturn(this)
    }
}
