/*
 * Suspending wrapper that passes the stored flag unchanged to SayKit.enablePremium, so it needs a
 * coroutine.
 */
package pellevan.bridge.unity

import pellevan.saykit.SayKit

internal class EnablePremiumWithFlagAction(
    private val flag: Boolean
) {
    suspend operator fun invoke() {
        SayKit.enablePremium(flag)
    }
}
