package pellevan.saykit.core

internal class SubmitRequestLambda(private val request: AppLovinMediation) {
    /**
     * Starts the interstitial loader with the mediation's interstitial units, then loads.
     */
    suspend fun run() {
        request.interstitialAds().init(
            request.amazonInterstitialSlotId,
            request.interstitialAdUnitIds,
            request.interstitialPostId,
            request.interstitialPreId,
            request.interstitialLiteId
        )
        request.interstitialAds().loadAds()
    }
}
