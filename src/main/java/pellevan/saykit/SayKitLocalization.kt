/*
 * Sealed result of a lookup; all three cases keep the key asked for.
 */
package pellevan.saykit

/**
 * The text for a key: translated into the chosen language, in the device's default language, or
 * not found.
 */
sealed class SayKitLocalization {
    abstract val key: String

    data class Translated(override val key: String, val text: String) : SayKitLocalization()

    data class Default(override val key: String, val text: String) : SayKitLocalization()

    /**
     * Carries no text, so callers choose what to show instead.
     */
    data class NotFound(override val key: String) : SayKitLocalization()
}
