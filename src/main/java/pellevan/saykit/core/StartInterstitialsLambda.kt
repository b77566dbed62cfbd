/*
 * Starts interstitials in two steps on the mediation's loader. It first calls init with the slot
 * id, the unit ids and the post, pre and lite ids, then calls loadAds, which runs only after init
 * returns.
 */
package pellevan.saykit.core

internal class StartInterstitialsLambda(private val mediation: AppLovinMediation) {
    /**
     * Starts the interstitial loader with the mediation's interstitial units, then loads.
     */
    suspend fun run() {
        mediation.interstitialAds().init(
            mediation.amazonInterstitialSlotId,
            mediation.interstitialAdUnitIds,
            mediation.interstitialPostId,
            mediation.interstitialPreId,
            mediation.interstitialLiteId
        )
        mediation.interstitialAds().loadAds()
    }
}
