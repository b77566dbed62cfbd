/*
 * Registers the tracker as an observer of the app process lifecycle.
 */
package pellevan.saykit.core

import androidx.lifecycle.ProcessLifecycleOwner

class LifecycleObserverRegistrar(private val observer: ProcessLifecycleTracker) {
    fun run() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
    }
}
