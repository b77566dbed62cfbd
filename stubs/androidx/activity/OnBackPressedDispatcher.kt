// Stand-in for androidx.activity (an AAR): system back goes to the last enabled callback added,
// else to the fallback (the activity's own back, which finishes it).
package androidx.activity

import androidx.lifecycle.LifecycleOwner

abstract class OnBackPressedCallback(var isEnabled: Boolean) {
    abstract fun handleOnBackPressed()
}

class OnBackPressedDispatcher(private val fallback: () -> Unit) {
    private val callbacks = ArrayDeque<OnBackPressedCallback>()

    fun addCallback(callback: OnBackPressedCallback) = callbacks.addLast(callback)

    fun onBackPressed() {
        callbacks.lastOrNull { it.isEnabled }?.handleOnBackPressed() ?: fallback()
    }
}

/**
 * owner is ignored here, unlike androidx, which ties the callback to the owner's lifecycle.
 */
fun OnBackPressedDispatcher.addCallback(
    owner: LifecycleOwner? = null,
    enabled: Boolean = true,
    onBackPressed: OnBackPressedCallback.() -> Unit,
): OnBackPressedCallback {
    val callback = object : OnBackPressedCallback(enabled) {
        override fun handleOnBackPressed() = onBackPressed()
    }
    addCallback(callback)
    return callback
}
