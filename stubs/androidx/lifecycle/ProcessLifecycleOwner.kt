// Stand-in for androidx.lifecycle:lifecycle-process, which is served only as an AAR: the
// process's lifecycle, started while any activity is started, over the framework's callbacks.
package androidx.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ProcessLifecycleOwner private constructor() : LifecycleOwner {
    private val registry = LifecycleRegistry.createUnsafe(this)
    private var started = 0

    override val lifecycle: Lifecycle get() = registry

    private fun attach(app: Application) {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        // The library is attached as the process starts; the stand-in, attached when first asked
        // for, counts the activities already in front as started.
        started = resumedActivities()
        if (started > 0) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
            registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        }
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (started++ == 0) registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
            }

            override fun onActivityStopped(activity: Activity) {
                // Stops as soon as the count reaches zero, where androidx waits 700 ms before
                // ON_PAUSE and ON_STOP so a configuration change does not stop the process.
                if (started > 0 && --started == 0) registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            }

            override fun onActivityResumed(activity: Activity) {
                if (registry.currentState == Lifecycle.State.STARTED) registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
            }

            override fun onActivityPaused(activity: Activity) {
                // Pauses when an activity pauses while only one is started; androidx counts
                // resumed activities instead and pauses, after the same delay, when none is left.
                if (started == 1) registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    private fun resumedActivities(): Int {
        val thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null)
        val records = thread.javaClass.getDeclaredField("mActivities").apply { isAccessible = true }.get(thread) as Map<*, *>
        val activity = Class.forName("android.app.ActivityThread\$ActivityClientRecord").getDeclaredField("activity").apply { isAccessible = true }
        val resumed = Activity::class.java.getDeclaredField("mResumed").apply { isAccessible = true }
        return records.values.count { record -> (activity.get(record) as Activity?)?.let { resumed.getBoolean(it) } == true }
    }

    companion object {
        private val instance by lazy {
            ProcessLifecycleOwner().apply {
                // The library starts itself from a content provider; the stand-in finds the
                // application the same way the framework's own code does.
                val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null)
                attach(app as Application)
            }
        }

        @JvmStatic
        fun get(): LifecycleOwner = instance
    }
}
