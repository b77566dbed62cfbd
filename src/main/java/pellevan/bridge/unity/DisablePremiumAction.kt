/*
 * Suspending wrapper that calls SayKit.disablePremium with no argument, so it must run inside a
 * coroutine.
 */
package pellevan.bridge.unity

import pellevan.saykit.SayKit

internal class DisablePremiumAction {
    suspend operator fun invoke() {
        SayKit.disablePremium()
    }
}
