/*
 * Writes one purchase validation record to the database from a coroutine, logging the input first.
 * The captured validation passes through create and invoke to each new instance, so every run
 * inserts that same record. State 0 logs and starts dao.insert. If the insert suspends,
 * COROUTINE_SUSPENDED is returned, and the resume enters state 1, which only rethrows a failed
 * insert. Both paths end in Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package pellevan.saykit.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseValidation

class InsertPurchaseValidationLambda(
    val owner: PurchaseStorage,
    val `$validation`: DbPurchaseValidation,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    var label: Int = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return InsertPurchaseValidationLambda(
            owner,
            `$validation`,
            completion as Continuation<Any?>,
        )
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return InsertPurchaseValidationLambda(owner, `$validation`, p2 as Continuation<Any?>?)
            .invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                // The message embeds the record's toString output, so its fields appear in the
                // debug log.
                Log.debug(
                    this.owner.services.getLogger(),
                    "BillingStorage",
                    "putPurchaseValidation",
                    "input=" + this.`$validation`,
                )
                val dao = this.owner.services.getPurchaseValidationDao()
                val validation = this.`$validation`
                // The label moves to 1 before the insert starts, so a resume does not log again or
                // insert the record a second time.
                label = 1
                if (suspend { dao.insert(validation) }.startCoroutineUninterceptedOrReturn(this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            1 -> result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
