package pellevan.saykit.core

import com.applovin.mediation.ads.MaxRewardedAd
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

// Forwards the rewarded ad's callbacks into this producer until it is closed,
// then removes the listeners again.
suspend fun ProducerScope<AdEvent>.observeRewardedAd(
    ad: MaxRewardedAd,
    source: RewardedAdSource
) {
    val listener = RewardedAdListener(source, this)

    ad.setListener(listener)
    // trySend does not suspend inside the callback. If the channel is closed or full, the event is
    // lost.
    ad.setRevenueListener { maxAd -> trySend(AdRevenueEvent(AdData(maxAd))) }
    ad.setExpirationListener { expiredAd, newAd -> source.onAdReloaded(this, expiredAd, newAd) }

    // Suspends until the channel closes or the scope is cancelled. Clearing the listeners then
    // stops callbacks into a closed producer.
    awaitClose {
        ad.setListener(null)
        ad.setRevenueListener(null)
        ad.setExpirationListener(null)
    }
}
