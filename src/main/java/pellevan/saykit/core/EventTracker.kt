/*
 * Both calls read RunningSdk.analyticsService at the moment they are made, so they reach whichever
 * service is running then; track's extra defaults to null.
 */
package pellevan.saykit.core

/** The running SDK's events, in the shape the attribution code sends them: the text is the extra. */
object EventTracker {
    fun track(name: String, parameters: String? = null) = RunningSdk.analyticsService.track(name, extra = parameters)

    fun trackEvent(eventName: String, message: String?, details: String?) =
        RunningSdk.analyticsService.trackEvent(eventName, message, details)
}
