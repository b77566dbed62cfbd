package pellevan.saykit.core

/** The localizations of the game, which LocalizationManager loads, fetches and looks up. */
interface LocalizationController : LocalizationSource
