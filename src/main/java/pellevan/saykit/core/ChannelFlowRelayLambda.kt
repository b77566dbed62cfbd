/*
 * Sends interstitial ad events from InterstitialAdProducer through a channel flow into
 * repository.reloadEvents, letting the repository handle each event first.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.onEach

internal class ChannelFlowRelayLambda(private val repository: InterstitialLoader) {
    suspend fun run() {
        val ads = repository.ads
        channelFlow<Any?> {
            with(InterstitialAdProducer(ads, repository)) { produceAds() }
        }.onEach {
            repository.onInterstitialAdEvent(it)
        }.collect(repository.reloadEvents)
    }
}
