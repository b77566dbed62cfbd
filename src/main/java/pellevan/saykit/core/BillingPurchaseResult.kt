/*
 * Pairs a purchased item with its billing purchase and validation flag.
 */
package pellevan.saykit.core

internal data class BillingPurchaseResult(val product: PurchaseItem, val purchase: BillingPurchase, val isValidated: Boolean)
