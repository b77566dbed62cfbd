/*
 * Keeps one view model per activity in a weak map, so the web view client, which holds only the
 * activity, can find the state it should update. create registers a view model and replaces any
 * earlier one for that activity; of looks it up and gives null until create has run. Both are
 * synchronized because the page and its client may reach the map from different threads. The
 * actions object passes a submit's result on to the router.
 */
package pellevan.saykit.core

import android.app.Activity
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow

/** The support page's state, fed by its web view client, and whether the player submitted. */
class SupportPageViewModel(val actions: SupportPageActions) {
    val state = MutableStateFlow(SupportPageState.Progress)

    // Set once, by the submit or the close, whichever comes first on either thread.
    val isSubmitted = AtomicBoolean(false)

    companion object {
        private val byActivity = WeakHashMap<Activity, SupportPageViewModel>()

        /** The view model made for [activity], which its web view client feeds. */
        @Synchronized
        fun of(activity: Activity): SupportPageViewModel? = byActivity[activity]

        @Synchronized
        fun create(activity: Activity, actions: SupportPageActions) =
            SupportPageViewModel(actions).also { byActivity[activity] = it }
    }
}

/** What the support page reports: the player's submit, or the page closed without one. */
class SupportPageActions(val scopeProvider: ScopeProvider, private val router: SupportRouter) {
    suspend fun submit(success: Boolean) = router.finish(success)
}
