/*
 * Called on each activity resume. The set holds intents weakly, so a repeated intent is skipped
 * and an intent is dropped once nothing else holds it.
 */
package pellevan.saykit.core

import android.app.Activity
import android.content.Intent
import java.util.Collections
import java.util.WeakHashMap

/**
 * Hands the links of the game's intents to [handler]: the intent seen at the start is Cold, each
 * later one Warm; an intent is handled once, however often its activity resumes. A link waits
 * while the game has no callback yet.
 */
class DeepLinkIntake(private val handler: DeepLinkHandler) {
    private val seen: MutableSet<Intent> = Collections.newSetFromMap(WeakHashMap())
    private var started = false

    fun onActivity(activity: Activity) {
        val intent = activity.intent ?: return
        // add returns false for an intent already handled, for example when the same activity
        // resumes after a dialog.
        if (!seen.add(intent)) return
        // The first new intent uses up Cold whether or not it carries a link. Every later intent
        // is Warm.
        val type = if (started) DeepLinkType.Warm else DeepLinkType.Cold
        started = true
        val uri = intent.data ?: return
        // isPending is true while the game has not yet set a callback.
        handler.handleLink(uri, type, isPending = handler.callback == null)
    }
}
