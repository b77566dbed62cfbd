/*
 * Checks SupportPageActivity as opened by SayKit.showSupportPage. Its web view loads the server's
 * gamesupport page with the URL-encoded token. The test calls the view's WebViewClient by hand to
 * move the page between the loading, error and loaded states. The close callback gets true once
 * the page's submit is reported, and false when the page is left without a submit.
 */
package pellevan.saykit.features

import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pellevan.saykit.R
import pellevan.saykit.SayKit
import pellevan.saykit.feature.support_page.SupportPageActivity

@RunWith(RobolectricTestRunner::class)
class SupportPageTest : FeatureTest() {
    private val closed = mutableListOf<Boolean>()

    private fun open(): SupportPageActivity {
        start()
        // The space and the ampersand in the token show that it is URL-encoded in the page
        // address.
        SayKit.showSupportPage("tok en&1") { closed.add(it) }
        // The SDK only starts an intent, so the test builds the activity from it.
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(SupportPageActivity::class.java, intent).setup().get()
    }

    /**
     * A request for the main frame, so the error below is reported for the page itself rather than
     * for one of its resources.
     */
    private val mainFrame = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://helpdesk.example/gamesupport")
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val failure = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "offline"
    }

    private fun SupportPageActivity.view(id: Int): View = findViewById(id)

    @Test
    fun thePageLoadsFromTheServerWithBackRetryAndASubmitReportedOnce() {
        val page = open()
        val web = page.view(R.id.sk_web_view) as WebView
        val client: WebViewClient = shadowOf(web).webViewClient
        assertEquals("${server.baseUrl}/gamesupport?token=tok%20en%261", shadowOf(web).lastLoadedUrl)
        until { page.view(R.id.sk_progress).visibility == View.VISIBLE }

        // A failed page shows the error; retry loads it again.
        shadowOf(web).setCanGoBack(true)
        client.onReceivedError(web, mainFrame, failure)
        until { page.view(R.id.sk_error_group).visibility == View.VISIBLE }
        page.view(R.id.sk_retry_button).performClick()
        // Retry reloads the web view once instead of loading the URL again.
        assertEquals(1, shadowOf(web).reloadInvocations)

        client.onPageStarted(web, null, null)
        client.onPageFinished(web, null)
        until { web.visibility == View.VISIBLE && page.view(R.id.sk_back_button).visibility == View.VISIBLE }
        // While the back button shows, the close button stays hidden.
        assertEquals(View.GONE, page.view(R.id.sk_close_button).visibility)
        page.view(R.id.sk_back_button).performClick()
        assertEquals(1, shadowOf(web).goBackInvocations)

        // The page's submit is reported once; then only close shows, and closing sends nothing.
        page.submitIssueListener()
        // The second submit adds nothing, so closed holds a single true.
        page.submitIssueListener()
        until { closed == listOf(true) && page.view(R.id.sk_close_button).visibility == View.VISIBLE }
        page.view(R.id.sk_close_button).performClick()
        assertTrue(page.isFinishing)
        Thread.sleep(100)
        // Closing after a submit sends no further callback.
        assertEquals(listOf(true), closed)
    }

    @Test
    fun closingOrGoingBackWithoutASubmitReportsNoSubmit() {
        val page = open()
        // The system back action with no submit gives closed false and finishes the page.
        page.onBackPressedDispatcher.onBackPressed()
        until { closed == listOf(false) }
        assertTrue(page.isFinishing)
    }
}
