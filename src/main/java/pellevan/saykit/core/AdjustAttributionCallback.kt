/*
 * Bridges Adjust's attribution-read callback into a suspended coroutine. The coroutine hands over
 * its continuation, and the first read resumes it with the attribution, which may be null.
 */
package pellevan.saykit.core

import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.OnAttributionReadListener
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** Resumes with the attribution Adjust reads, while the waiting coroutine is still active. */
class AdjustAttributionCallback(private val continuation: CancellableContinuation<AdjustAttribution?>) :
    OnAttributionReadListener {
    override fun onAttributionRead(attribution: AdjustAttribution?) {
        if (continuation.isActive) continuation.resume(attribution)
    }
}
