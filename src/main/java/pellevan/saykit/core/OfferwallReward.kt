/*
 * Gson model for one offerwall reward. The annotations map snake_case JSON keys to fields, and
 * only id is declared non-nullable.
 */
package pellevan.saykit.core

import com.google.gson.annotations.SerializedName

internal data class OfferwallReward(
    @SerializedName("id")
    val id: String,
    @SerializedName("title")
    val title: String?,
    @SerializedName("reward_type")
    val rewardType: String?,
    @SerializedName("icon_url")
    val iconUrl: String?,
    @SerializedName("coins_count")
    val coinsCount: Int?,
    @SerializedName("reward_duration")
    val rewardDuration: Int?,
)
