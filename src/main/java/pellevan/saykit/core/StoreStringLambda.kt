/*
 * Stores the captured text into the settings storage's string setting, as a single-step suspend
 * lambda that always finishes with Unit. The owner's services must return a SettingsStorage,
 * otherwise the cast throws ClassCastException before anything is written.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package pellevan.saykit.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

class StoreStringLambda(
    val owner: SettingsWriter,
    val text: String,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return StoreStringLambda(
            owner,
            text,
            completion as Continuation<Any?>,
        )
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Each invoke builds a new instance carrying the same owner and text, with the second
        // argument as its completion.
        return StoreStringLambda(owner, text, p2 as Continuation<Any?>?).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        val storage = this.owner.services.getStorage() as SettingsStorage
        val setting = storage.stringSetting
        setting.put(this.text)
        return Unit
    }
}
