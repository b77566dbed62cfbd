/*
 * Product description that Gson builds from, or writes to, the camelCase keys shown, with a nested
 * list of subscription offers. Every field is private, so outside code reads them back only
 * through Gson's field reflection or toString. The type, subscriptionPeriod and discounts fields
 * may be null, for example for products without a subscription.
 */
package pellevan.saykit.core

import com.google.gson.annotations.SerializedName

data class SayKitBillingProduct(
    @SerializedName("type") private val type: ConfirmType?,
    @SerializedName("id") private val id: String,
    @SerializedName("name") private val name: String,
    @SerializedName("description") private val description: String,
    @SerializedName("price") private val price: Float,
    @SerializedName("currencyCode") private val currency: String,
    @SerializedName("localizedPrice") private val localizedPrice: String,
    @SerializedName("subscriptionPeriod") private val subscriptionPeriod: String?,
    @SerializedName("subscriptionDiscounts") private val discounts: List<Offer>?
) {
    /**
     * An offer carries its own price and currency, and paymentMode defaults to null when absent.
     */
    data class Offer(
        @SerializedName("token") private val token: String,
        @SerializedName("period") private val period: String,
        @SerializedName("price") private val price: Float,
        @SerializedName("currencyCode") private val currency: String,
        @SerializedName("localizedPrice") private val localizedPrice: String,
        @SerializedName("paymentMode") private val paymentMode: String? = null
    )
}
