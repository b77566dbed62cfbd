/*
 * Maps the web view's load callbacks onto the page state, and uses a failure flag so that a failed
 * load is never shown as ready.
 */
package pellevan.saykit.core

import android.app.Activity
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Follows the support page's loading into the state of [activity]'s view model. */
class SupportPageWebViewClient(private val activity: Activity) : WebViewClient() {
    private var failed = false

    /**
     * Looked up on every call, so updates that arrive before the view model exists are dropped.
     */
    private val state get() = SupportPageViewModel.of(activity)?.state

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        failed = false
        state?.value = SupportPageState.Progress
    }

    override fun onPageFinished(view: WebView, url: String?) {
        // A failed load still ends in this call; without the flag, the Error set by
        // onReceivedError would turn into Ready.
        if (!failed) state?.value = SupportPageState.Ready
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only the page itself failing is an error; a failed image or script is not.
        if (request.isForMainFrame) {
            failed = true
            state?.value = SupportPageState.Error
        }
    }
}
