/*
 * Reads the localization asset for the owner's current language inside a coroutine. State 0 maps
 * the language to a file name with getAssetFileName and starts readFromAssets. It returns the
 * value directly, or COROUTINE_SUSPENDED. State 1 returns the value delivered on resume. The
 * language is read once, before the read starts, so a later change does not affect this run.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package pellevan.saykit.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda

class LoadByKeyLambda(
    val owner: LocalizationManager,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    var label: Int = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return LoadByKeyLambda(
            owner,
            completion as Continuation<Any?>,
        )
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return LoadByKeyLambda(owner, p2 as Continuation<Any?>?).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                val owner = this.owner
                val language = owner.language
                label = 1
                return suspend { owner.readFromAssets(owner.getAssetFileName(language)) }.startCoroutineUninterceptedOrReturn(this)
            }
            1 -> return result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }
}
