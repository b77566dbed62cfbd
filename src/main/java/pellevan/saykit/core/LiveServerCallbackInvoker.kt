/*
 * Holds a live-server callback and, when callback() runs, invokes it with emptyString.
 */
package pellevan.saykit.core

import pellevan.saykit.SayKitRequestLiveServerCallback
import pellevan.shared.util.emptyString

class LiveServerCallbackInvoker(
    private val callback: SayKitRequestLiveServerCallback,
) {
    fun callback() {
        callback.invoke(emptyString)
    }
}
