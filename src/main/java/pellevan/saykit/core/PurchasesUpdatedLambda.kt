// SuspendLambda and ContinuationImpl are internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package pellevan.saykit.core

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

/**
 * Handles one purchases-updated callback. It logs the callback, then either settles the pending
 * purchase or passes the update on to owner.updates.
 */
class PurchasesUpdatedLambda(
    val result: BillingResult,
    val owner: BillingConnection,
    val purchases: List<Purchase>?,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    var label: Int = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val fn = PurchasesUpdatedLambda(result, owner, purchases, completion as Continuation<Any?>)
        return fn as Continuation<Unit>
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val fn = PurchasesUpdatedLambda(result, owner, purchases, p2 as Continuation<Any?>)
        return fn.invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // label 0 is the first run; label 1 is the resume after emit has suspended.
        when (label) {
            0 -> {
                result.getOrThrow()
                val code = this.result.responseCode
                val debugMessage = this.result.debugMessage
                Log.log(owner.services.logger, "GoogleBillingApi", "onPurchasesUpdated", "code=$code, message=$debugMessage, purchases=$purchases")
                val update = PurchaseUpdate(this.result, purchases)
                // A pending purchase can be settled only when both the product id and the pending
                // deferred are set.
                val product = owner.pendingProductId
                if (product != null) {
                    if (owner.pendingPurchase != null) {
                        // Settles on any non-OK code, or on OK when some purchase lists the
                        // pending product. For example, with "coins" pending, an OK update for
                        // "gems" is emitted to updates and "coins" stays pending.
                        val shouldConsume = code != BillingClient.BillingResponseCode.OK || (purchases != null && purchases.isNotEmpty() && purchases.any {
                            it.products.contains(owner.pendingProductId)
                        })
                        if (shouldConsume) {
                            // Both fields are cleared after completing, so later updates are
                            // emitted instead of being matched against a purchase already settled.
                            owner.pendingPurchase?.complete(update)
                            owner.pendingProductId = null
                            owner.pendingPurchase = null
                            return Unit
                        }
                    }
                }
                // Calls the suspending emit with this lambda as its continuation.
                val emit = owner.updates::emit as Function2<Any?, Continuation<Unit>, Any?>
                // label must be 1 before emit runs, so a resume from a suspended emit lands in the
                // second branch.
                label = 1
                if (emit.invoke(update, this as Continuation<Unit>) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            // On resume, rethrows any failure from emit; otherwise the lambda finishes.
            1 -> result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
