/*
 * Suspending wrapper around SayKit.showBanner, callable only from a coroutine, that takes no input
 * and returns nothing.
 */
package pellevan.bridge.unity

import pellevan.saykit.SayKit

internal class ShowBannerAction {
    suspend operator fun invoke() {
        SayKit.showBanner()
    }
}
