/*
 * Binds a billing client and product type, so queryPurchases can later be run with no arguments.
 */
package pellevan.saykit.core

import com.android.billingclient.api.BillingClient

internal class PurchaseQuery(private val client: BillingClient, private val productType: String) {
    suspend fun query() = queryPurchases(client, productType)
}
