/*
 * Builds its LocalizationSettings part from the given one's config and platformInfo, and answers
 * the DeepLinkSettings getters with the constructor's app key and format.
 */
package pellevan.saykit.core

/**
 * The container's settings: the texts' languages, and the app key with the deep-link format,
 * which is the game's package name (its links' scheme or path names it).
 */
class SdkSettingsImpl(
    private val appKey: String,
    private val expectedFormat: String,
    localization: LocalizationSettings,
) : LocalizationSettings(localization.config, localization.platformInfo), DeepLinkSettings {
    override fun getAppKey(): String = appKey

    override fun getExpectedFormat(): String = expectedFormat
}
