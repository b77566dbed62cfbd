/*
 * Kotlin code can supply this listener as a lambda over submitted.
 */
package pellevan.saykit

/** Hears the support page close: [submitted] is true when the player sent an issue from it. */
fun interface SayKitSupportPageClosedCallback {
    fun onSupportPageClosed(submitted: Boolean)
}
