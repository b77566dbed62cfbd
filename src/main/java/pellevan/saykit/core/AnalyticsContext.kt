package pellevan.saykit.core

/** The analytics sender, as the container names it. */
interface AnalyticsContext
