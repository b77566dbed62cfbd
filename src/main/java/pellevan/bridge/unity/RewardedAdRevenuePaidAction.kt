/*
 * Each invocation passes the held revenue-paid data to SayKitBridge.onAdRevenuePaid, tagged with
 * the fixed label "Rewarded".
 */
package pellevan.bridge.unity

import pellevan.saykit.SayKitAdRevenuePaidData

internal class RewardedAdRevenuePaidAction(
    private val adData: SayKitAdRevenuePaidData
) {
    operator fun invoke() {
        SayKitBridge.onAdRevenuePaid(adData, "Rewarded")
    }
}
