package pellevan.saykit.core

import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxInterstitialAd
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/**
 * Bridges the listener callbacks of a [MaxInterstitialAd] to a [ProducerScope].
 *
 * Sets up the listeners on the ad object, sends the matching events to the [ProducerScope], and
 * detaches all listeners once the producer is closed.
 */
internal class InterstitialEventsProducer(
    private val ad: MaxInterstitialAd,
    private val expirationHandler: InterstitialPostBiddingLoader,
) {
    /**
     * Suspends until the producer closes. Listeners are attached before awaitClose so no callback
     * is missed while waiting.
     */
    suspend fun produce(producerScope: ProducerScope<Any?>) {
        val listener = InterstitialListener(expirationHandler, producerScope)
        ad.setListener(listener)
        ad.setRevenueListener { sendRevenue(producerScope, it) }
        ad.setExpirationListener { oldAd, newAd ->
            onAdExpired(producerScope, oldAd, newAd)
        }
        // Detaching on close stops the ad from calling into a closed producer and keeping it
        // reachable.
        producerScope.awaitClose { clearListeners(ad) }
    }

    private fun sendRevenue(producerScope: ProducerScope<Any?>, ad: MaxAd) {
        val adData = AdData(ad)
        // trySend never suspends, which suits a plain callback. A full or closed channel drops the
        // message.
        producerScope.trySend(RevenuePaid(adData))
    }

    private fun onAdExpired(producerScope: ProducerScope<Any?>, oldAd: MaxAd, newAd: MaxAd) =
        expirationHandler.onAdReloaded(producerScope, oldAd, newAd)

    private fun clearListeners(ad: MaxInterstitialAd) {
        ad.setListener(null)
        ad.setRevenueListener(null)
        ad.setExpirationListener(null)
    }
}
