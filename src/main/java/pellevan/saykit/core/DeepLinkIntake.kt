package pellevan.saykit.core

import android.app.Activity
import android.content.Intent

/**
 * Hands the links of the game's intents to [handler]: the intent seen at the start is Cold, each
 * later one Warm. A link waits while the game has no callback yet.
 */
class DeepLinkIntake(private val handler: DeepLinkHandler) {
    private var lastIntent: Intent? = null
    private var started = false

    fun onActivity(activity: Activity) {
        val intent = activity.intent ?: return
        if (intent === lastIntent) return
        lastIntent = intent
        val type = if (started) DeepLinkType.Warm else DeepLinkType.Cold
        started = true
        val uri = intent.data ?: return
        handler.handleLink(uri, type, isPending = handler.callback == null)
    }
}
