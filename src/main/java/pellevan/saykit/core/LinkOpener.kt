/*
 * Opens URLs through Android view intents. LinkOpenerImpl lets any matching app take the link,
 * while BrowserOpenerImpl keeps to browsable handlers and moves to the main thread first. Both
 * return false instead of throwing when nothing matches.
 */
package pellevan.saykit.core

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Opens a link in the app that handles it. */
interface LinkOpener

/** Opens a link in the browser. */
interface BrowserOpener

class LinkOpenerImpl(private val context: Context) : LinkOpener {
    /** False when no app on the device opens [url]. */
    fun open(url: String): Boolean = try {
        // NEW_TASK lets the start work from a context that is not an Activity, such as the
        // application context.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}

class BrowserOpenerImpl(private val context: Context) : BrowserOpener {
    /**
     * startActivity always runs on the main thread, and the suspended caller resumes with the
     * result afterwards.
     */
    suspend fun open(url: String): Boolean = withContext(Dispatchers.Main) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }
}
