/*
 * Forwards to ServiceLocator's process-wide tracker. tag and message become extra and extra2, and
 * both are null when omitted.
 */
package pellevan.saykit.core

/** Sends events from code that has no tracker of its own. */
object Device {
    fun sendEvent(name: String, tag: String? = null, message: String? = null) =
        ServiceLocator.analytics.track(name, extra = tag, extra2 = message)
}
