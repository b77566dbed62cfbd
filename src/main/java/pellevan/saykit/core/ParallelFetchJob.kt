/*
 * Fetches confirmed and non-confirmed products from BillingManager concurrently in the given
 * scope. Both fetches start before either is awaited, and the two results are merged with
 * OfferMerger.
 */
package pellevan.saykit.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class ParallelFetchJob(
    private val owner: BillingManager,
) {
    suspend fun invoke(scope: CoroutineScope): ProductsResult {
        return scope.run {
            val confirmedDeferred = async { owner.getConfirmedProducts() }
            val nonConfirmedDeferred = async { owner.getNonConfirmedProducts() }
            val confirmed = confirmedDeferred.await()
            val nonConfirmed = nonConfirmedDeferred.await()
            OfferMerger.mergeOffers(confirmed, nonConfirmed)
        }
    }
}
