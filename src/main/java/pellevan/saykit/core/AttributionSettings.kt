/*
 * Declares the JSON shapes of attribution data: the game's settings file, the server's answer, and
 * the attribution as stored. Each shape has a TypeToken subclass that names its type for parsing.
 */
package pellevan.saykit.core

import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/** The game's saykit_attribution_settings.json: which attribution runs, with its token. */
class AttributionSettings(
    @SerializedName("attribution") val attribution: String = "",
    @SerializedName("attributionToken") val attributionToken: String = "",
)

/**
 * Every parameter of AttributionSettings has a default, so Kotlin gives it a no-argument
 * constructor; a key missing from the file keeps its default.
 */
class AttributionSettingsTypeToken : TypeToken<AttributionSettings>()

/** The attribution server's answer. */
class AttributionResponse(
    @SerializedName("retry") val retry: Int = 0,
    @SerializedName("reloadConfig") val reloadConfig: Int = 0,
    @SerializedName("success") val success: Int = 0,
    @SerializedName("error") val error: String? = null,
)

class AttributionResponseTypeToken : TypeToken<AttributionResponse>()

/** Adjust's attribution as the SDK keeps it. */
data class StoredAttribution(
    val network: String,
    val campaign: String,
    val adgroup: String,
    val creative: String,
    val clickLabel: String,
    val trackerToken: String,
    val trackerName: String,
    val fbInstallReferrer: String,
)

class StoredAttributionTypeToken : TypeToken<StoredAttribution>()

/**
 * A second name for the same token class, so either name can be used.
 */
typealias SavedAttributionType = StoredAttributionTypeToken
