/*
 * Builds an in-app purchase analytics event as a Gson JsonObject from the captured purchase
 * fields, then sends its JSON text through the owner's event tracker under the name iap_android.
 */
package pellevan.saykit.core

import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

class IapPurchaseEventLambda(
    private val currency: String?,
    private val json: String?,
    private val price: Float,
    private val productId: String?,
    private val signature: String?,
    private val offerId: String?,
    private val placement: String?,
    private val owner: AnalyticsReporter
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val event = JsonObject()
        event.addProperty("currency", currency)
        event.addProperty("json", json)
        event.addProperty("price", price)
        event.addProperty("product_id", productId)
        event.addProperty("signature", signature)
        // The product_id and store_product_id keys both carry the same productId value.
        event.addProperty("store_product_id", productId)
        // The offerId and placement keys appear only when non-null, while the other string fields
        // are added even when null.
        offerId?.let { event.addProperty("gs_offer", it) }
        placement?.let { event.addProperty("placement", it) }
        owner.host.events.track(
            name = "iap_android",
            data = event.toString(),
        )
        return Unit
    }
}
