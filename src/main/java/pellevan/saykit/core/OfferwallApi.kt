package pellevan.saykit.core

/** The offerwall as the game reaches it; OfferwallManager is it. */
interface OfferwallApi
