/*
 * Exposes AttributionManager's wait for the Adjust attribution as a suspend method on an object.
 */
package pellevan.saykit.core

class AdjustAttributionWaiter {
    /**
     * Completes only after AttributionManager.waitForAdjustAttribution returns.
     */
    suspend fun run() {
        AttributionManager.waitForAdjustAttribution()
    }
}
