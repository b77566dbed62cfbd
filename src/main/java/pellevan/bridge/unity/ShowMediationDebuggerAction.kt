/*
 * Suspending wrapper that calls SayKit.Debug.showMediationDebugger, so it must be invoked from a
 * coroutine.
 */
package pellevan.bridge.unity

import pellevan.saykit.SayKit

internal class ShowMediationDebuggerAction {
    suspend operator fun invoke() {
        SayKit.Debug.showMediationDebugger()
    }
}
