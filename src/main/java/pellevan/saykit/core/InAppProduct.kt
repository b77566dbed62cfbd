package pellevan.saykit.core

internal data class InAppProduct(
    override val id: String,
    override val type: ConfirmType?,
    val name: String,
    val description: String,
    val price: Price
) : PurchaseItem {
    /**
     * Always returns price, so it is never null despite the nullable interface type.
     */
    override val details: Price?
        get() = price

    override fun toString(): String =
        "InApp(id=$id, type=$type, name=$name, description=$description, price=$price)"
}
