/*
 * Builds a lowercase LocaleKey from a Locale, turning a blank script or country into null; for
 * example en-US gives en, null, us.
 */
package pellevan.saykit.core

import java.util.Locale

internal object LocaleNormalizer {
    fun toLocaleKey(locale: Locale): LocaleKey =
        LocaleKey(
            language = locale.language.lowercase(),
            script = locale.script.takeIf { it.isNotBlank() }?.lowercase(),
            region = locale.country.takeIf { it.isNotBlank() }?.lowercase()
        )
}
