/*
 * Each invocation passes the held displayed-ad data to SayKitBridge.onAdDisplayed, tagged with the
 * fixed label "Rewarded".
 */
package pellevan.bridge.unity

import pellevan.saykit.SayKitAdDisplayedData

internal class RewardedAdDisplayedAction(
    private val adData: SayKitAdDisplayedData
) {
    operator fun invoke() {
        SayKitBridge.onAdDisplayed(adData, "Rewarded")
    }
}
