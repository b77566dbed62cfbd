/*
 * Suspending wrapper that calls SayKit.enablePremium with no argument, so it must run inside a
 * coroutine.
 */
package pellevan.bridge.unity

import pellevan.saykit.SayKit

internal class EnablePremiumAction {
    suspend operator fun invoke() {
        SayKit.enablePremium()
    }
}
