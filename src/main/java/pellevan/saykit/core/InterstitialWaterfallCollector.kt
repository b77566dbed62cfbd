/*
 * Collects interstitial AdInfo values, logging each one's ad under sk_interstitial_waterfall
 * through the mediation parent.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector

internal class InterstitialWaterfallCollector(
    private val parent: AppLovinMediation,
) : FlowCollector<AdInfo> {
    override suspend fun emit(value: AdInfo) {
        parent.logWaterfall(value.ad, "sk_interstitial_waterfall")
    }
}
