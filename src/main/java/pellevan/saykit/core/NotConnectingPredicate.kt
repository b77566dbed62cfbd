/*
 * Returns true for any billing state other than BillingConnecting.
 */
package pellevan.saykit.core

internal class NotConnectingPredicate {
    suspend fun invoke(item: BillingState): Boolean = item !is BillingConnecting
}
