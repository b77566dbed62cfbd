/*
 * Each invocation passes the held revenue-paid data to SayKitBridge.onAdRevenuePaid, tagged with
 * the fixed label "Banner".
 */
package pellevan.bridge.unity

import pellevan.saykit.SayKitAdRevenuePaidData

internal class BannerAdRevenuePaidAction(
    private val adData: SayKitAdRevenuePaidData
) {
    operator fun invoke() {
        SayKitBridge.onAdRevenuePaid(adData, "Banner")
    }
}
