package pellevan.saykit.core

/** The text for [key] in the game's language, or the key when there is none. */
fun LocalizationSource.getText(key: String): String = LocalizationText.getText(this, key)
