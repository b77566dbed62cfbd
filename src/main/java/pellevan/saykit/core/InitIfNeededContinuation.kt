/*
 * Continuation for RewardedAdLoader.initIfNeeded. On resume it saves the delivered value in result
 * and sets the top bit of spillState, keeping the lower bits. It then calls initIfNeeded again
 * with all four arguments null and itself as the continuation. It returns that value or
 * COROUTINE_SUSPENDED.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package pellevan.saykit.core

import com.applovin.sdk.AppLovinSdk
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

class InitIfNeededContinuation(
    val owner: RewardedAdLoader,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

    var instance: RewardedAdLoader? = null
    var key: String? = null
    var value: Any? = null
    var name: String? = null
    var type: String? = null
    var sdk: AppLovinSdk? = null
    var result: Any? = null
    var spillState: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        this.spillState = this.spillState or Integer.MIN_VALUE
        return suspend { this.owner.initIfNeeded(null, null, null, null) }.startCoroutineUninterceptedOrReturn(this)
    }
}
