/*
 * Restores purchases through the bridge's billing manager and returns them serialized as a JSON
 * string.
 */
package pellevan.saykit.core

class StateJsonLambda(private val host: PaymentsBridge) {
    suspend operator fun invoke(): String {
        val payload = (host.dependencies.billingManager
            as BillingManager).restorePurchases().toPayload()
        return host.dependencies.jsonSerializer.toJson(payload)
    }
}
