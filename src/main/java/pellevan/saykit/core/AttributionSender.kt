/*
 * Serializes Adjust attribution for the attribution server. toJson gives the attribution's eight
 * fields alone; send wraps them with the app key, device id, app version and request count.
 */
package pellevan.saykit.core

import com.adjust.sdk.AdjustAttribution
import com.google.gson.JsonObject
import pellevan.shared.common.AppInfo

/** Builds the attribution server's request: the app, the device and Adjust's attribution. */
class AttributionSender(
    private val appKey: String,
    private val appInfo: Lazy<AppInfo>,
    private val deviceInfo: DeviceInfoImpl,
) {
    /**
     * Unlike send, this carries no app or device fields.
     */
    fun toJson(attribution: AdjustAttribution): String = attributionJson(attribution).toString()

    /** [count] is how many requests this install has sent, this one included. */
    fun send(attribution: AdjustAttribution, count: Int): String? = JsonObject().apply {
        addProperty("app_key", appKey)
        addProperty("device_id", deviceInfo.deviceId)
        // appInfo is lazy, so the first send is the call that resolves it.
        addProperty("version", appInfo.value.version.name)
        addProperty("request_count", count)
        add("attribution", attributionJson(attribution))
    }.toString()

    /**
     * Shared by toJson and send, so both carry the same eight fields under the same names.
     */
    private fun attributionJson(attribution: AdjustAttribution) = JsonObject().apply {
        addProperty("network", attribution.network)
        addProperty("campaign", attribution.campaign)
        addProperty("adgroup", attribution.adgroup)
        addProperty("creative", attribution.creative)
        addProperty("clickLabel", attribution.clickLabel)
        addProperty("trackerToken", attribution.trackerToken)
        addProperty("trackerName", attribution.trackerName)
        addProperty("fbInstallReferrer", attribution.fbInstallReferrer)
    }
}
