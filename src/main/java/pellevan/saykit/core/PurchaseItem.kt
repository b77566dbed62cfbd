/*
 * Product description read by billing code; type may be null, so callers must handle a missing
 * confirm type.
 */
package pellevan.saykit.core

/**
 * A purchasable product: its id, name, price details and confirm type. A Kotlin interface, so
 * the products can implement it with properties.
 */
interface PurchaseItem {
    val details: Price

    val id: String

    val type: ConfirmType?

    val name: String

    val description: String
}
