/*
 * Keeps one StateFlow of the current activity, fed by lifecycle callbacks: a resume sets it and
 * then runs onResumed, and a destroy clears it only if it still holds that activity. awaitActivity
 * suspends on that flow until it is non-null. For any other ActivityProvider it reads getActivity
 * once, and a null there throws IllegalStateException from checkNotNull.
 */
package pellevan.saykit.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * The game's activity, followed over the framework's activity callbacks: the last one resumed,
 * until it is destroyed. [onResumed] hears each resume.
 */
class ActivityTracker(first: Activity?) : ActivityProvider, Application.ActivityLifecycleCallbacks {
    /**
     * Starts with the given activity, which may be null; updates arrive only once this tracker is
     * registered as the Application's lifecycle callbacks.
     */
    val currentActivity = MutableStateFlow(first)

    // The loaders name it three ways.
    val activityState: StateFlow<Activity?> get() = currentActivity
    val activityFlow: StateFlow<Activity?> get() = currentActivity

    /**
     * Defaults to a no-op. It runs after the value is set, so a handler that reads currentActivity
     * sees the activity just resumed.
     */
    var onResumed: (Activity) -> Unit = {}

    override fun getActivity(): Activity? = currentActivity.value

    override fun onActivityResumed(activity: Activity) {
        currentActivity.value = activity
        onResumed(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // compareAndSet keeps a newer activity: if B resumes before A is destroyed, destroying A
        // leaves B in place rather than clearing it.
        currentActivity.compareAndSet(activity, null)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}

/** The game's activity, once there is one. */
suspend fun ActivityProvider.awaitActivity(): Activity =
    (this as? ActivityTracker)?.currentActivity?.filterNotNull()?.first() ?: checkNotNull(activity)
