/*
 * Gson maps the snake_case keys to these fields. Because every parameter has a default, a
 * no-argument constructor exists, so absent keys keep their defaults rather than null.
 */
package pellevan.saykit.core

import com.google.gson.annotations.SerializedName

data class PopupConfig(
    @SerializedName("group") val group: String? = null,
    @SerializedName("smart") val smartEnabled: SmartSetting = SmartSetting.DEFAULT,
    @SerializedName("show_popup") val popupType: PopupType = DefaultPopupType(),
    @SerializedName("skip_after_first_app_start") val skipAfterFirstAppStart: SkipTimer = SkipTimer.DEFAULT,
    @SerializedName("skip_after_interstitial") val skipAfterInterstitial: SkipTimer = SkipTimer.DEFAULT,
    @SerializedName("skip_after_rewarded") val skipAfterRewarded: SkipTimer = SkipTimer.DEFAULT,
    @SerializedName("skip_after_start") val skipAfterStart: SkipTimer = SkipTimer.DEFAULT
) {
    /**
     * The list is rebuilt on each read in a fixed order: first app start, interstitial, rewarded,
     * start.
     */
    val timers: List<SkipTimer>
        get() = listOf(skipAfterFirstAppStart, skipAfterInterstitial, skipAfterRewarded, skipAfterStart)
}
