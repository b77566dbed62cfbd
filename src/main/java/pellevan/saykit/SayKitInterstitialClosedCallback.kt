/*
 * Single-method callback, so Kotlin and Java lambdas both fit here.
 */
package pellevan.saykit

/** Called when an interstitial the game asked for has closed. */
fun interface SayKitInterstitialClosedCallback {
    fun invoke()
}
