/*
 * Deep links reach the game through this single-method callback as JSON.
 */
package pellevan.saykit

/** Gets each deep link the game is opened with, as JSON: {"url": ..., "parameters": {...}}. */
fun interface SayKitDeepLinkReceivedCallback {
    fun onDeepLinkReceived(json: String)
}
