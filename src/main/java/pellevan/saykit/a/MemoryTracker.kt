/*
 * Bundles the memory reader with analytics; totalMemoryReported stays false until something sets
 * it.
 */
package pellevan.saykit.a

import pellevan.saykit.core.AnalyticsTracker

/** Reports the device's memory; see reportMemory. */
class MemoryTracker(val dependencies: Dependencies) {
    class Dependencies(val memoryInfo: MemoryInfo, val analytics: AnalyticsTracker)

    var totalMemoryReported: Boolean = false
}
