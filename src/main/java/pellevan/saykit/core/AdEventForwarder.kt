/*
 * Turns reload events of one interstitial ad into a flow, logs each event, and emits it into the
 * owner's reload event collector.
 */
package pellevan.saykit.core

import com.applovin.mediation.ads.MaxInterstitialAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.onEach

class AdEventForwarder(
    private val owner: InterstitialAdLoader,
    private val ad: MaxInterstitialAd
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        val flow = channelFlow(ReloadFlowLambda(ad, owner))
            .onEach(ReloadEventLogger(owner)::invoke)

        // Suspends for as long as the producer flow keeps emitting.
        flow.collect(owner.reloadEvents)
    }
}
