/*
 * Holds the two languages texts are looked up in, along with the platform info they came from.
 */
package pellevan.saykit.core

import java.util.Locale

/** The languages texts are looked up in, and the device's own language as the default. */
open class LocalizationSettings(val config: Config, val platformInfo: PlatformInfo) : Settings {
    class Config(val primaryLanguage: String, val secondaryLanguage: String)

    companion object {
        /** The game is shown in the device's language. */
        fun forDevice(): LocalizationSettings {
            // Only the language part of the normalized default locale is kept, so region and
            // script never change the choice; both languages are then set to it.
            val platformInfo = DevicePlatformInfo(LocaleNormalizer.toLocaleKey(Locale.getDefault()).language)
            return LocalizationSettings(Config(platformInfo.language, platformInfo.language), platformInfo)
        }
    }
}
