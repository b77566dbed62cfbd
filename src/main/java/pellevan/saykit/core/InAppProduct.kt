/*
 * Holds an in-app product as a PurchaseItem whose details are simply its price.
 */
package pellevan.saykit.core

internal data class InAppProduct(
    override val id: String,
    override val type: ConfirmType?,
    override val name: String,
    override val description: String,
    val price: Price
) : PurchaseItem {
    /**
     * Always returns price.
     */
    override val details: Price
        get() = price

    /**
     * Prints all five fields under the label InApp.
     */
    override fun toString(): String =
        "InApp(id=$id, type=$type, name=$name, description=$description, price=$price)"
}
