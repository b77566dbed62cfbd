/*
 * Suspending wrapper around SayKit.hideBanner, callable only from a coroutine, that takes no input
 * and returns nothing.
 */
package pellevan.bridge.unity

import pellevan.saykit.SayKit

internal class HideBannerAction {
    suspend operator fun invoke() {
        SayKit.hideBanner()
    }
}
