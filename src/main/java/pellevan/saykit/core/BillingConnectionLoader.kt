/*
 * Queries products of one ProductType from a BillingClient on the host's IO dispatcher and returns
 * queryProducts' result as Any.
 */
package pellevan.saykit.core

import com.android.billingclient.api.BillingClient
import kotlinx.coroutines.withContext

internal class BillingConnectionLoader(
    private val connection: BillingConnection,
    private val productType: ProductType,
) {
    suspend fun load(client: BillingClient): Any {
        val context = connection.host.getCoroutineDispatchers().io
        return withContext(context) {
            queryProducts(client, productType)
        }
    }
}
