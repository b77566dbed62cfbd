/*
 * Each invocation passes the held shown-ad data to SayKitBridge.onAdShown under the fixed label
 * "Interstitial".
 */
package pellevan.bridge.unity

import pellevan.saykit.SayKitAdShownData

internal class InterstitialAdShownAction(
    private val adData: SayKitAdShownData
) {
    operator fun invoke() {
        SayKitBridge.onAdShown(adData, "Interstitial")
    }
}
