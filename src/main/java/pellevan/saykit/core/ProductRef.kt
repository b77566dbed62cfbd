/*
 * Product id paired with its ConfirmType, read from the JSON keys "id" and "product_type".
 */
package pellevan.saykit.core

import com.google.gson.annotations.SerializedName

internal class ProductRef(
    @SerializedName("id") val id: String,
    @SerializedName("product_type") val productType: ConfirmType,
)
