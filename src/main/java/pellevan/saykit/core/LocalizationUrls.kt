package pellevan.saykit.core

/** Where localizations are fetched from. */
interface LocalizationUrls

/** Localizations are fetched for the game's id, which [services] give. */
class LocalizationUrlsImpl(val services: AppDeps) : LocalizationUrls
