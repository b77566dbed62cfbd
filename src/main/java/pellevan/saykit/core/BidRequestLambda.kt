/*
 * A suspend function object that builds a BidRequest from two empty lists and returns it wrapped
 * in a BillingResponse.
 */
package pellevan.saykit.core

import kotlinx.coroutines.CoroutineScope

class BidRequestLambda(
    private val owner: BillingManager
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val request = BidRequest(emptyList<Any>(), emptyList<Any>())
        return BillingResponse(request)
    }
}
