/*
 * Decides, on the main dispatcher, whether to attach the ad view to the activity or to hide it.
 */
package pellevan.saykit.core

import android.app.Activity
import android.view.View
import kotlinx.coroutines.withContext

class ShowAdFlowCollector(private val owner: AdViewController) : suspend (Boolean, Activity?, View?) -> Unit {
    override suspend operator fun invoke(attachedView: Boolean, activity: Activity?, adView: View?) {
        val mainScope = owner.sdkContext
            .dispatchers
            .mainDispatcher
            .value

        // Attaching needs all three values; if any is missing the view is hidden, and adView is
        // passed even when it is null.
        if (attachedView && activity != null && adView != null) {
            withContext(mainScope) { AttachViewLambda(owner, adView, activity)() }
        } else {
            withContext(mainScope) { HideViewLambda(owner, adView)() }
        }
    }
}
