/*
 * Collects the current rewarded loader's ad events into a RewardedStateCollector, which restarts
 * the holder's wait count on each load.
 */
package pellevan.saykit.core

internal class RewardedStateCollectLambda(private val holder: AppHolder) {
    /**
     * Suspends until adEvents completes, and the cast throws if current() is not a
     * RewardedAdLoader.
     */
    suspend fun run() {
        (holder.context.current() as RewardedAdLoader).adEvents.collect(RewardedStateCollector(holder))
    }
}
