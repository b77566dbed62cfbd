/*
 * Ties Adjust's session calls to the game's activity lifecycle: each resume calls Adjust.onResume,
 * each pause calls Adjust.onPause, and the other callbacks do nothing.
 */
package pellevan.saykit.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust
import pellevan.saykit.SayKit

/**
 * Runs on the main thread once Adjust is started: Adjust counts sessions from the game's
 * resumes and pauses, and the game is usually already in front when the SDK starts.
 */
object MainAttributionTask {
    operator fun invoke() {
        // Without a running SDK component, nothing is registered.
        val component = SayKit.component ?: return
        (component.context as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = Adjust.onResume()
            override fun onActivityPaused(activity: Activity) = Adjust.onPause()
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        // An activity that resumed before registration sends no onActivityResumed, so the current
        // one is reported by hand to open the session.
        if (component.activityProvider.activity != null) Adjust.onResume()
    }
}
