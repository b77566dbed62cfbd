package pellevan.saykit.core

/** The texts of one language, by key, at the version the server gave them. */
data class Localization(
    val version: String?,
    val language: String,
    val translations: Map<String, String>,
)
