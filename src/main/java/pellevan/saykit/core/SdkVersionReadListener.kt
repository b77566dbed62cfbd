/*
 * Bridges Adjust's version callback to a suspended coroutine that waits for the version string.
 */
package pellevan.saykit.core

import com.adjust.sdk.OnSdkVersionReadListener
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** Resumes with the version Adjust reports, while the waiting coroutine is still active. */
class SdkVersionReadListener(private val continuation: CancellableContinuation<String>) : OnSdkVersionReadListener {
    override fun onSdkVersionRead(sdkVersion: String) {
        // A second resume throws IllegalStateException, so the check drops repeated callbacks and
        // ones after cancellation.
        if (continuation.isActive) continuation.resume(sdkVersion)
    }
}
