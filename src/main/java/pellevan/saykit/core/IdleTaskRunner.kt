package pellevan.saykit.core

class IdleTaskRunner {
    /**
     * Completes only after AttributionManager.waitForAdjustAttribution returns.
     */
    suspend fun run() {
        AttributionManager.waitForAdjustAttribution()
    }
}
