/*
 * Pairs a Play Billing result with its purchases; the one-argument constructor leaves purchases
 * null.
 */
package pellevan.saykit.core

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

data class PurchaseUpdate(
    val billingResult: BillingResult,
    val purchases: List<Purchase>?,
) {
    constructor(billingResult: BillingResult) : this(billingResult, null)
}
