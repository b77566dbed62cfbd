/*
 * Each invocation passes the held displayed-ad data to SayKitBridge.onAdDisplayed, tagged with the
 * fixed label "Interstitial".
 */
package pellevan.bridge.unity

import pellevan.saykit.SayKitAdDisplayedData

internal class InterstitialAdDisplayedAction(
    private val adData: SayKitAdDisplayedData
) {
    operator fun invoke() {
        SayKitBridge.onAdDisplayed(adData, "Interstitial")
    }
}
