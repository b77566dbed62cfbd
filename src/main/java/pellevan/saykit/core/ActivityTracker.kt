package pellevan.saykit.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/** The activity in front, which the store's screens and the dialogs show over; the last one resumed until it is destroyed. */
class ActivityTracker(first: Activity?) : ActivityProvider, Application.ActivityLifecycleCallbacks {
    val currentActivity = MutableStateFlow(first)

    override fun getActivity(): Activity? = currentActivity.value

    override fun onActivityResumed(activity: Activity) {
        currentActivity.value = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
        currentActivity.compareAndSet(activity, null)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}

/** Suspends until the flow holds a value, and gives it. */
suspend fun <T : Any> StateFlow<T?>.awaitValue(): T = filterNotNull().first()
