/*
 * Collects the interstitial loader's loadNextEvents with a DurationCollector built for the app
 * holder.
 */
package pellevan.saykit.core

class LoadNextEventsLambda(private val owner: AppHolder) {
    /**
     * Suspends until loadNextEvents completes or the caller is cancelled.
     */
    suspend fun run() {
        (owner.dependencies.getInterstitialLoader() as InterstitialLoader)
            .loadNextEvents
            .collect(DurationCollector(owner))
    }
}
