/*
 * Feeds each distinct volume level to a VolumeTracker that is built with this monitor.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Turns each new music volume into (has volume, volume) for VolumeTracker. */
class VolumeMonitor(
    @JvmField val dependencies: SdkServices,
    private val controller: VolumeController,
) {
    @Suppress("UNCHECKED_CAST")
    suspend fun run() {
        // Repeated levels are skipped, so 5, 5, 0 gives (true, 5) and then (false, 0); a shared
        // flow never completes, so run never returns normally.
        controller.volumeFlow
            .distinctUntilChanged()
            .map { (it > 0) to it }
            .collect(VolumeTracker(this) as FlowCollector<Pair<Boolean, Int>>)
    }
}
