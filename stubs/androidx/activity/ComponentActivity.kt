// Stand-in for androidx.activity (an AAR): an activity with a lifecycle, its content layout set
// on create, and a back dispatcher that system back goes through.
package androidx.activity

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ComponentActivity(private val contentLayoutId: Int = 0) : Activity(), LifecycleOwner {
    /**
     * createUnsafe skips the main-thread check that androidx's ComponentActivity gets from
     * LifecycleRegistry(this) on each event.
     */
    private val registry = LifecycleRegistry.createUnsafe(this)

    override val lifecycle: Lifecycle get() = registry

    val onBackPressedDispatcher = OnBackPressedDispatcher { super.onBackPressed() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (contentLayoutId != 0) setContentView(contentLayoutId)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    @Deprecated("Goes through onBackPressedDispatcher")
    override fun onBackPressed() = onBackPressedDispatcher.onBackPressed()
}
