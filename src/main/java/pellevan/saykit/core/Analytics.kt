/*
 * Gives callers shorthand ways to record events. The interface's default sendEvent goes through
 * Device. The companion's functions take an AnalyticsTracker and map their own argument shapes
 * onto its full track call. None of them keeps anything: each call is one event handed straight
 * on.
 */
package pellevan.saykit.core

/** The analytics view of the container; the companion records events into a given tracker. */
interface Analytics {
    /** An event with nothing but its name. */
    fun sendEvent(name: String) = Device.sendEvent(name)

    /**
     * logEvent turns a null value or count into 0, the same as leaving it unset; for example,
     * logEvent(t, "x", count = 3) sends value 0 and value2 3.
     */
    companion object {
        /**
         * The positional form of [AnalyticsTracker.track]. [defaults] marks the arguments the
         * caller left at their defaults; the values passed for them are those defaults already.
         */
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
            @Suppress("UNUSED_PARAMETER") defaults: Int,
        ) = tracker.track(name, value, value2, value3, extra, extra2, label, label2, label3)

        /** The form the mediation setup tracks its events in. */
        fun logEvent(analytics: AnalyticsTracker, name: String, value: Int? = null, count: Int? = null, details: String? = null, extra: String? = null) =
            analytics.track(name, value = value ?: 0, value2 = count ?: 0, extra = details, extra2 = extra)

        /** An event with where it happened as [key] and what as [parameters], its two texts. */
        fun track(tracker: AnalyticsTracker, name: String, key: String? = null, parameters: String? = null) =
            tracker.track(name, extra = key, extra2 = parameters)
    }
}
