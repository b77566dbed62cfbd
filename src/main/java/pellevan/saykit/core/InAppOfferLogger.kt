/*
 * Throttles "inapp_offer" analytics events per offer. An event is sent only when the offer id has
 * no recorded time, or when the time since it has reached OFFER_LOG_INTERVAL. The reporter's
 * shared lastShownTimes map is updated only when an event is sent.
 */
package pellevan.saykit.core

internal class InAppOfferLogger(
    private val reporter: AnalyticsReporter,
    private val offerId: String,
    private val offerType: String,
) {
    suspend fun invoke() {
        val timestamp = reporter.dependencies.getCurrentDuration().value
        val lastShown = reporter.lastShownTimes[offerId]
        if (lastShown == null || timestamp.minus(lastShown) >= AnalyticsReporter.OFFER_LOG_INTERVAL) {
            reporter.lastShownTimes[offerId] = timestamp
            AnalyticsEvents.trackEvent(
                tracker = reporter.dependencies.getAnalyticsTracker(),
                name = "inapp_offer",
                offerId = offerId,
                offerType = offerType,
            )
        }
    }
}
