package pellevan.saykit.core

import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxInterstitialAd
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/**
 * Attaches listeners to interstitial ads and sends their events into a producer scope.
 *
 * @property ads The interstitial ads to listen to
 * @property listener The loader that receives the ad callbacks
 */
class InterstitialAdProducer(
    private val ads: List<MaxInterstitialAd>,
    private val listener: InterstitialLoader
) {
    /**
     * Sets the ad, revenue and expiration listeners on every ad, then suspends until
     * the scope is closed and removes them again.
     */
    suspend fun ProducerScope<Any?>.produceAds() {
        // All ads share this one producer scope, so their events arrive interleaved in a single
        // channel.
        ads.forEach { controlAd ->
            controlAd.setListener(InterstitialAdListener(listener, this))
            // trySend does not suspend; if the channel is full or closed, the revenue event is
            // dropped without a retry.
            controlAd.setRevenueListener { sendAd(this, it) }
            controlAd.setExpirationListener { oldAd, newAd ->
                forwardExpiration(
                    listener,
                    this,
                    oldAd,
                    newAd
                )
            }
        }
        // Keeps the producer open until the scope closes or is cancelled, then detaches the ad,
        // revenue and expiration listeners from every ad so none send into the closed channel.
        awaitClose { clearListeners(ads) }
    }

    companion object {
        private fun sendAd(
            producerScope: ProducerScope<Any?>,
            ad: MaxAd
        ) {
            producerScope.trySend(RevenuePaid(AdData(ad)))
        }

        private fun forwardExpiration(
            loader: InterstitialLoader,
            producerScope: ProducerScope<Any?>,
            oldAd: MaxAd,
            newAd: MaxAd,
        ) {
            loader.onAdReloaded(producerScope, oldAd, newAd)
        }

        private fun clearListeners(ads: List<MaxInterstitialAd>) {
            ads.forEach { ad ->
                ad.setListener(null)
                ad.setRevenueListener(null)
                ad.setExpirationListener(null)
            }
        }
    }
}
