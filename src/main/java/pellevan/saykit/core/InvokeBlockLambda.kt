/*
 * Wraps a BillingManager so that invoking this object runs its callback.
 */
package pellevan.saykit.core

internal class InvokeBlockLambda(private val target: BillingManager) {

    operator fun invoke() {
        target.callback()
    }
}
