/*
 * Shows the support page in a WebView and reports whether an issue was submitted through the view
 * model's actions. onCreate binds the views, gets the view model and router from RunningSdk, loads
 * the router's page URL and renders each state as progress, error or page. The page calls
 * submitIssueListener through the Android bridge, and closing first reports a failed submit. The
 * atomic isSubmitted flag, shared by both paths, lets submit run once and hides the back button
 * after it is set.
 */
package pellevan.saykit.feature.support_page

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import pellevan.saykit.R
import pellevan.saykit.core.CoreDependencies
import pellevan.saykit.core.RunningSdk
import pellevan.saykit.core.SupportPageActions
import pellevan.saykit.core.SupportPageBinding
import pellevan.saykit.core.SupportPageState
import pellevan.saykit.core.SupportPageViewModel
import pellevan.saykit.core.SupportPageWebViewClient
import pellevan.saykit.core.SupportRouter

class SupportPageActivity : ComponentActivity(R.layout.sk_support_page) {

    private lateinit var binding: SupportPageBinding

    private lateinit var component: CoreDependencies

    private lateinit var viewModel: SupportPageViewModel

    private lateinit var router: SupportRouter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = findViewById<View>(R.id.root)
        // Views are looked up under root, so the layout must define all these ids inside it.
        binding = SupportPageBinding(
            webView = root.findViewById(R.id.sk_web_view),
            closeButton = root.findViewById(R.id.sk_close_button),
            backButton = root.findViewById(R.id.sk_back_button),
            retryButton = root.findViewById(R.id.sk_retry_button),
            errorGroup = root.findViewById(R.id.sk_error_group),
            progress = root.findViewById(R.id.sk_progress),
            cutout = root.findViewById(R.id.sk_cutout)
        )
        // Must follow binding, because the insets listener reads binding.cutout.
        setupWindowInsets()

        component = RunningSdk.coreDepsLazy.value
        viewModel = component.createSupportPageViewModel(this)
        router = component.supportRouterLazy.value

        with(binding.webView) {
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            webChromeClient = WebChromeClient()
            with(settings) {
                setJavaScriptEnabled(true)
                domStorageEnabled = true
                allowFileAccess = false
                loadsImagesAutomatically = true
                setGeolocationEnabled(true)
                setDatabaseEnabled(true)
                setSaveFormData(true)
                @Suppress("DEPRECATION")
                setSavePassword(true)
            }
            webViewClient = SupportPageWebViewClient(this@SupportPageActivity)
            // Exposes this activity's @JavascriptInterface methods, here submitIssueListener, to
            // page scripts as window.Android.
            addJavascriptInterface(this@SupportPageActivity, "Android")
        }
        // The page the router was opened for.
        binding.webView.loadUrl(router.pageUrl)

        // Collection runs in lifecycleScope and stops when the activity is destroyed. Every state
        // sets all three areas, so the result does not depend on the previous state. INVISIBLE
        // keeps the WebView's size while it is hidden.
        lifecycleScope.launch {
            viewModel.state.collect { state ->
                when (state) {
                    SupportPageState.Progress -> {
                        binding.webView.visibility = View.INVISIBLE
                        binding.errorGroup.visibility = View.GONE
                        binding.progress.visibility = View.VISIBLE
                        updateButtonVisibility()
                    }
                    SupportPageState.Error -> {
                        binding.webView.visibility = View.INVISIBLE
                        binding.progress.visibility = View.GONE
                        binding.errorGroup.visibility = View.VISIBLE
                        updateButtonVisibility()
                    }
                    SupportPageState.Ready -> {
                        binding.progress.visibility = View.GONE
                        binding.errorGroup.visibility = View.GONE
                        binding.webView.visibility = View.VISIBLE
                        updateButtonVisibility()
                    }
                }
            }
        }

        binding.retryButton.setOnClickListener {
            // Only the WebView reloads; the panels change when the view model emits a new state.
            binding.webView.reload()
        }

        binding.closeButton.setOnClickListener {
            closePage()
        }
        binding.backButton.setOnClickListener {
            binding.webView.goBack()
        }
        // Back navigates within the page while the back button shows, and otherwise acts like
        // close, including its submit report.
        onBackPressedDispatcher.addCallback {
            if (binding.backButton.isVisible) {
                binding.webView.goBack()
            } else {
                closePage()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        binding.webView.destroy()
    }

    @JavascriptInterface
    fun submitIssueListener() {
        // compareAndSet lets only the first of this call and closePage send a submit. Repeat calls
        // from the page send nothing but still refresh the buttons.
        if (viewModel.isSubmitted.compareAndSet(false, true)) {
            val actions = viewModel.actions as SupportPageActions
            // Launched in the actions' own scope, so its lifetime does not depend on this
            // activity's lifecycleScope.
            actions.scopeProvider.scope().launch {
                actions.submit(success = true)
            }
        }
        // Called on the JavaScript bridge thread; views must be touched on the UI thread.
        runOnUiThread { updateButtonVisibility() }
    }

    private fun setupWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root)) { _, windowInsets ->
            val cutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
            // The spacer's height follows the top display cutout inset, and a top inset of 0
            // collapses it. The check skips a layout update when the height is already equal.
            if (binding.cutout.layoutParams.height != cutout.top) {
                binding.cutout.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    this.height = cutout.top
                }
            }
            // Returned unconsumed, so child views still receive the insets.
            windowInsets
        }
    }

    private fun updateButtonVisibility() {
        // Back shows only with page history and no submit; close shows otherwise, so exactly one
        // is visible. Example: after a submit on a second page, canGoBack is true, but back hides
        // and close appears.
        binding.backButton.isVisible = binding.webView.canGoBack() && !viewModel.isSubmitted.get()
        binding.closeButton.isVisible = !binding.backButton.isVisible
    }

    private fun closePage() {
        // Closing before any submit reports success = false and marks the page submitted, so a
        // submit the page makes meanwhile is not sent too. After a submit, nothing more is sent.
        if (viewModel.isSubmitted.compareAndSet(false, true)) {
            val actions = viewModel.actions as SupportPageActions
            actions.scopeProvider.scope().launch {
                actions.submit(success = false)
            }
        }
        finish()
    }
}
