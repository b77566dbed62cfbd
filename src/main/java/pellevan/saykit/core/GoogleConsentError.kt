/*
 * Wraps a consent form error so that its toString shows the error code and message.
 */
package pellevan.saykit.core

import com.google.android.ump.FormError

internal data class GoogleConsentError(
    val error: FormError
) {
    override fun toString(): String = "GoogleConsentError(code=${error.errorCode}, message=${error.message})"
}
