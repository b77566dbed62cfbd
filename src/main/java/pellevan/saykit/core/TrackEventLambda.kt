/*
 * Forwards one stored event code, metric and amount to the tracker each time it is invoked.
 */
package pellevan.saykit.core

class TrackEventLambda(
    private val tracker: EventTracker,
    private val eventCode: String,
    private val metric: String,
    private val amount: String,
) {
    suspend operator fun invoke() {
        tracker.trackEvent(eventCode, metric, amount)
    }
}
