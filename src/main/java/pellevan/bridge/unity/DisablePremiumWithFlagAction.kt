/*
 * Suspending wrapper that passes the stored flag unchanged to SayKit.disablePremium, so it needs a
 * coroutine.
 */
package pellevan.bridge.unity

import pellevan.saykit.SayKit

internal class DisablePremiumWithFlagAction(
    private val flag: Boolean
) {
    suspend operator fun invoke() {
        SayKit.disablePremium(flag)
    }
}
