/*
 * Each invocation passes the held shown-ad data to SayKitBridge.onAdShown under the fixed label
 * "Banner".
 */
package pellevan.bridge.unity

import pellevan.saykit.SayKitAdShownData

internal class BannerAdShownAction(
    private val adData: SayKitAdShownData
) {
    operator fun invoke() {
        SayKitBridge.onAdShown(adData, "Banner")
    }
}
