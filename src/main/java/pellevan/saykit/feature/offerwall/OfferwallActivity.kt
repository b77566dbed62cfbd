/*
 * Shows the offerwall page in a web view and bridges it to the game. The page's script calls
 * submitQuery through the JavaScript interface, and the close button calls it with null. The view
 * model emits a close event for a null query and hands any other query to the manager. Its events
 * are collected into OfferwallFinisher while the activity lives.
 */
package pellevan.saykit.feature.offerwall

import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import pellevan.saykit.R
import pellevan.saykit.SayKit
import pellevan.saykit.core.NoopHandler
import pellevan.saykit.core.OfferwallEvent
import pellevan.saykit.core.OfferwallFinisher
import pellevan.saykit.core.OfferwallImpl
import pellevan.saykit.core.OfferwallManager
import pellevan.saykit.core.OfferwallQueryLambda

/**
 * The offerwall's page for the placement the game opened it at. The page hands each reward the
 * player earns to Android.submitQuery(json); the close button, or the page with no reward, closes.
 */
class OfferwallActivity : ComponentActivity(R.layout.sk_offerwall) {
    internal lateinit var viewModel: OfferwallViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws IllegalStateException when the SDK has not been started, which ends the creation.
        val component = checkNotNull(SayKit.component) { "SayKit is not initialized" }
        viewModel = OfferwallViewModel(component.offerwallManager)
        val webView = requireViewById<WebView>(R.id.sk_offerwall_web_view)
        with(webView) {
            // The page needs scripts and DOM storage; a plain WebViewClient makes links load
            // inside this web view instead of in a browser.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
            // Exposes only this activity's @JavascriptInterface methods to the page, under the
            // name Android.
            addJavascriptInterface(this@OfferwallActivity, "Android")
            // A missing placement extra becomes an empty string, and a missing no_ads extra means
            // false.
            val placement = intent.getStringExtra("placement").orEmpty()
            loadUrl((component.offerwall as OfferwallImpl).pageUrl(placement, intent.getBooleanExtra("no_ads", false)))
        }
        requireViewById<android.view.View>(R.id.sk_offerwall_close).setOnClickListener { submitQuery(null) }
        // The collection runs until the lifecycle scope is cancelled at destroy.
        lifecycleScope.launch { viewModel.events.collect(OfferwallFinisher(this@OfferwallActivity)) }
    }

    override fun onDestroy() {
        super.onDestroy()
        requireViewById<WebView>(R.id.sk_offerwall_web_view).destroy()
        viewModel.onClosed()
    }

    @JavascriptInterface
    fun submitQuery(query: String?) {
        // The page calls this on a web view thread rather than the main thread; launching in the
        // lifecycle scope moves the work to the main thread and drops it once the activity is
        // destroyed.
        lifecycleScope.launch { OfferwallQueryLambda(this@OfferwallActivity, query)() }
    }
}

/** Hands the page's rewards to the game, and closes the page when it sends none. */
internal class OfferwallViewModel(private val manager: OfferwallManager) {
    /**
     * No replay and one spare slot: tryEmit succeeds without waiting while the slot is free, but
     * an event sent while nothing collects is lost.
     */
    val events = MutableSharedFlow<OfferwallEvent>(extraBufferCapacity = 1)

    fun submitQuery(query: String?) {
        // Null means close; any other text goes to the manager's reward callback.
        if (query == null) {
            events.tryEmit(NoopHandler())
        } else {
            manager.callRewardReceivedCallback(query)
        }
    }

    /** Once the page is gone, the offerwall may show again, and ads may show. */
    fun onClosed() {
        manager.offerwallShown = false
    }
}
