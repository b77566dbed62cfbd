package pellevan.saykit.core

/**
 * Records analytics events. An event is its name with up to three numbers, two texts and three
 * labels; a field left at its default is not sent.
 */
interface AnalyticsTracker {
    fun track(
        name: String,
        value: Int = 0,
        value2: Int = 0,
        value3: Int = 0,
        extra: String? = null,
        extra2: String? = null,
        label: String? = null,
        label2: String? = null,
        label3: String? = null,
    )

    // The other shapes the parts call the tracker in, each put onto the event's fields.

    /** A text event: [data] and [message] are its two texts, [duration] (ms) its number. */
    fun track(name: String, data: String?, message: String? = null, duration: Long = 0) =
        track(name, value = duration.toInt(), extra = data, extra2 = message)

    /** A count, as the value. */
    fun track(name: String, eventsCount: Int) = track(name, value = eventsCount)

    /** A failure described in one text. */
    fun track(event: String, exception: String) = track(event, extra = exception)

    /** A measure, as the value. */
    fun trackEvent(eventName: String, value: Int) = track(eventName, value = value)

    /** An event with its place as [message] and what happened as [details]. */
    fun trackEvent(eventName: String, message: String? = null, details: String? = null) =
        track(eventName, extra = message, extra2 = details)

    /** A named event with its text (the billing's sk_iap_accepted). */
    fun sendEvent(name: String, text: String? = null) = track(name, extra = text)
}
