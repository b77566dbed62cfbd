/*
 * Hears each SayKitInitState step as the SDK's start reaches it.
 */
package pellevan.saykit

fun interface SayKitInitStateChangedCallback {
    fun onInitStateChanged(state: SayKitInitState)
}
