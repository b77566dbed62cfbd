/*
 * Each invocation passes the held displayed-ad data to SayKitBridge.onAdDisplayed, tagged with the
 * fixed label "Banner".
 */
package pellevan.bridge.unity

import pellevan.saykit.SayKitAdDisplayedData

internal class BannerAdDisplayedAction(
    private val adData: SayKitAdDisplayedData
) {
    operator fun invoke() {
        SayKitBridge.onAdDisplayed(adData, "Banner")
    }
}
