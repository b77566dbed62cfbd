package pellevan.saykit.core

import com.google.gson.annotations.SerializedName

/** An ad placement of the remote config: its group of rules and whether ads show there. */
open class AdsPlace(
    @SerializedName("place") val place: String,
    @SerializedName("group") val group: String,
    @SerializedName("status") val status: AdStatus,
)
