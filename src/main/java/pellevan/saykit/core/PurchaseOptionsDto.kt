/*
 * Purchase options that Gson reads and writes under snake_case JSON names; all three may be null.
 */
package pellevan.saykit.core

import com.google.gson.annotations.SerializedName

/**
 * store is private, so outside the class only Gson's reflection and toString reach it.
 */
data class PurchaseOptionsDto(
    @SerializedName("discount_id")
    val subscriptionOfferId: String? = null,
    @SerializedName("is_offer_personalized")
    val offerPersonalized: Boolean? = null,
    @SerializedName("store")
    private val store: StoreType? = null,
) {
    /**
     * The log text uses the names SayKitPurchaseOptions and isOfferPersonalized, which differ from
     * this class's own names.
     */
    override fun toString(): String =
        "SayKitPurchaseOptions(subscriptionOfferId=$subscriptionOfferId, isOfferPersonalized=$offerPersonalized, store=$store)"
}
