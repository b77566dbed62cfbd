package pellevan.saykit.core

import android.view.View
import android.webkit.WebView

/** The views of the support page's layout, sk_support_page. */
class SupportPageBinding(
    val webView: WebView,
    val closeButton: View,
    val backButton: View,
    val retryButton: View,
    val errorGroup: View,
    val progress: View,
    val cutout: View,
)
