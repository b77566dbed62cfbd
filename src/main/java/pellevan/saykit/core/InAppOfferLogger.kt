package pellevan.saykit.core

internal class InAppOfferLogger(
    private val store: AnalyticsReporter,
    private val offerId: String,
    private val offerType: String,
) {
    suspend fun invoke() {
        val timestamp = store.dependencies.getCurrentDuration().value
        val lastShown = store.lastShownTimes[offerId]
        // An offer is logged on its first show, then again only once OFFER_LOG_INTERVAL has
        // passed. Shows inside the interval don't reset the timer.
        if (lastShown == null || timestamp.minus(lastShown) >= AnalyticsReporter.OFFER_LOG_INTERVAL) {
            store.lastShownTimes[offerId] = timestamp
            AnalyticsEvents.trackEvent(
                metaHeader = store.dependencies.getMetaHeader(),
                type = "inapp_offer",
                offerId = offerId,
                offerType = offerType,
            )
        }
    }
}
