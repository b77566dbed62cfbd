/*
 * Billing validation reply read by Gson from the success and adjust_iap_token keys; isValid and
 * token return those values.
 */
package pellevan.saykit.core

import com.google.gson.annotations.SerializedName

data class BillingValidationResponse(
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("adjust_iap_token")
    val adjustIapToken: String? = null,
) {
    fun isValid() = success

    fun token() = adjustIapToken
}
