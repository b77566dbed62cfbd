// Stand-in for androidx.webkit's WebViewCompat (an AAR-only library): the WebView package comes
// from the framework's WebView.getCurrentWebViewPackage(), as the library does from API 26.
package androidx.webkit

import android.content.Context
import android.content.pm.PackageInfo
import android.webkit.WebView

object WebViewCompat {
    @JvmStatic
    fun getCurrentWebViewPackage(@Suppress("UNUSED_PARAMETER") context: Context): PackageInfo? =
        WebView.getCurrentWebViewPackage()
}
