/*
 * open builds the page address, stores the game's callback and starts the page's activity; finish
 * calls that callback once and then forgets it.
 */
package pellevan.saykit.core

import android.content.Context
import android.content.Intent
import okhttp3.HttpUrl.Companion.toHttpUrl
import pellevan.saykit.SayKitSupportPageClosedCallback
import pellevan.saykit.feature.support_page.SupportPageActivity

/**
 * Opens the support page for a player's token and tells the game how it closed. The page's
 * address is the one SupportPageUrlFactory makes, on the host the server setting names.
 */
class SupportRouter(
    private val context: Context,
    private val urlFactory: SupportPageUrlFactory,
    private val logger: Logger,
) {
    /**
     * Empty until the first open, and replaced by each later open.
     */
    @Volatile
    var pageUrl: String = ""
        private set

    @Volatile
    private var callback: SayKitSupportPageClosedCallback? = null

    fun open(token: String, callback: SayKitSupportPageClosedCallback?) {
        pageUrl = ServerUrl.resolve(urlFactory.create(token).toHttpUrl()).toString()
        this.callback = callback
        // The context need not be an activity, and starting an activity from outside one requires
        // a new task.
        context.startActivity(Intent(context, SupportPageActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun finish(success: Boolean) {
        logger.log("[SupportRouter][finish] success=$success")
        callback?.onSupportPageClosed(success)
        // Cleared after the call, so a second finish only logs.
        callback = null
    }
}
