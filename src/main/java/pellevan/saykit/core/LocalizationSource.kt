package pellevan.saykit.core

/** Where texts are looked up; LocalizationText reads through it. */
interface LocalizationSource
