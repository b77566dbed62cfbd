/*
 * Defines one full track call plus default overloads. Each overload maps one caller's argument
 * shape onto the nine fields, so an implementation writes only the full call. Nullable numbers
 * become 0, and Long numbers are narrowed with toInt. Because 0 and null count as unset, a real 0
 * cannot be told apart from a missing number.
 */
package pellevan.saykit.core

/**
 * Records analytics events. An event is its name with up to three numbers, two texts and three
 * labels; a field left at its default is not sent.
 */
interface AnalyticsTracker {
    /**
     * The one method implementations must provide; every other member here ends in this call.
     */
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

    // The shapes the ad code calls it in.
    fun trackEvent(eventName: String, value: Int, message: String?, extra: String? = null) = track(eventName, value = value, extra = message, extra2 = extra)
    /**
     * loadTime, adType and preBid fill the three numbers in that order; a null one becomes 0.
     */
    fun sendEvent(name: String, text: String? = null, loadTime: Int? = null, adType: Int? = null, preBid: Int? = null) = track(name, value = loadTime ?: 0, value2 = adType ?: 0, value3 = preBid ?: 0, extra = text)
    /**
     * For example, track("load", "ok", duration = 120, adType = 2) sends value 120, value2 2,
     * value3 0 and extra "ok".
     */
    fun track(name: String, details: String?, duration: Int? = null, adType: Int? = null, count: Int? = null, adInfo: String? = null) = track(name, value = duration ?: 0, value2 = adType ?: 0, value3 = count ?: 0, extra = details, extra2 = adInfo)
    fun track(name: String, value: Int? = null, message: String?, extra: String? = null) = track(name, value = value ?: 0, extra = message, extra2 = extra)
    fun track(name: String, duration: Int? = null, reason: String?) = track(name, value = duration ?: 0, extra = reason)
    /**
     * Both texts come from toString of any object. A value or duration outside the Int range does
     * not come through unchanged, because toInt keeps only its low 32 bits.
     */
    fun track(type: String, value: Long? = null, duration: Long? = null, payload: Any?, extra: Any? = null) = track(type, value = value?.toInt() ?: 0, value2 = duration?.toInt() ?: 0, extra = payload?.toString(), extra2 = extra?.toString())
    /**
     * Apart from the name, the error text is the event's only field.
     */
    fun logEvent(name: String, error: String?) = track(name, extra = error)
    /**
     * Unlike the other overloads, this one fills label; message goes to extra.
     */
    fun logEvent(name: String, value: Long? = null, value2: Long? = null, value3: Long? = null, label: String? = null, message: String? = null) = track(name, value = value?.toInt() ?: 0, value2 = value2?.toInt() ?: 0, value3 = value3?.toInt() ?: 0, extra = message, label = label)

}

/**
 * A received deep link: how the app was opened as the value, the link and its parameters. It has
 * the JVM shape of the ad code's trackEvent, so it stands outside the interface.
 */
fun AnalyticsTracker.trackEvent(eventName: String, deepLinkOpenType: Int, deepLinkUrl: String, deepLinkParams: String) =
    track(eventName, value = deepLinkOpenType, extra = deepLinkUrl, extra2 = deepLinkParams)
