/*
 * Exposes the companion's positional track, plus two fixed event shapes, as static methods for
 * Java callers. Each call builds one event and passes it to the given tracker at once, with the
 * event's texts in extra and extra2.
 */
package pellevan.saykit.core

/** The Java callers' name for [Analytics.track]. */
object AnalyticsEvents {
    /**
     * JvmStatic lets Java call this as AnalyticsEvents.track, without going through INSTANCE.
     */
    @JvmStatic
    fun track(
        tracker: AnalyticsTracker,
        name: String,
        label: String?,
        label2: String?,
        label3: String?,
        value: Int,
        value2: Int,
        value3: Int,
        extra: String?,
        extra2: String?,
        defaults: Int,
    ) = Analytics.track(tracker, name, label, label2, label3, value, value2, value3, extra, extra2, defaults)

    /** A billing failure, with what went wrong. */
    @JvmStatic
    fun sendEvent(sink: AnalyticsTracker, name: String, errorMessage: String?) = sink.track(name, extra = errorMessage)

    /** An in-app offer shown to the player. */
    @JvmStatic
    fun trackEvent(tracker: AnalyticsTracker, name: String, offerId: String, offerType: String) =
        tracker.track(name, extra = offerId, extra2 = offerType)
}
