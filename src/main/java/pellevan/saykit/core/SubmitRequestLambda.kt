package pellevan.saykit.core

internal class SubmitRequestLambda(private val request: AppLovinMediation) {
    /**
     * init runs before loadAds, and each cast throws if getAdsSettings is not an
     * InterstitialLoader.
     */
    suspend fun run() {
        (request.dependencies.getAdsSettings() as InterstitialLoader).init(
            request.appKey,
            request.adUnitIds,
            request.userId,
            request.segment,
            request.placement
        )
        (request.dependencies.getAdsSettings() as InterstitialLoader).loadAds()
    }
}
