/*
 * Handles one purchase request and returns its outcome as JSON. The payload JSON is read twice:
 * once as a product reference and once as purchase options. If either read fails, no purchase is
 * attempted and the result holds an invalid-request error. Otherwise the billing facade performs
 * the purchase. Its value or error is then turned into a PurchaseResultDto serialized with the
 * host's Gson.
 */
package pellevan.saykit.core

import pellevan.shared.util.trimOrNullIfBlank

class PurchaseProductHandler(
    private val owner: BillingHost,
    private val productId: String?,
    private val transactionId: String?,
    private val orderId: String?,
    private val payloadJson: String?
) : suspend () -> String {

    override suspend operator fun invoke(): String {
        val builtProduct = runCatching {
            val parsedProduct = payloadJson?.let {
                owner.host.gson.fromJson(it, ProductRef::class.java)
            }

            // A blank or missing id, or a null product type, throws inside runCatching, so it is
            // logged and gives a null product.
            parsedProduct?.let { p ->
                val id = p.id?.trimOrNullIfBlank!!
                val confirmType = when (p.productType!!) {
                    ConfirmType.Consumable -> ConfirmType.Consumable
                    ConfirmType.NonConsumable -> ConfirmType.NonConsumable
                    ConfirmType.Subscription -> ConfirmType.Subscription
                }
                Product(id, confirmType)
            }
        }.onFailure {
            owner.host.logger.logException("BillingRequestHandler", "purchaseProduct", it)
        }.getOrNull()

        val parsedOptions = when {
            // With a blank product id, default options are used and the payload is not read as
            // options.
            productId.isNullOrBlank() -> PurchaseOptionsDto()
            else -> {
                runCatching {
                    owner.host.gson.fromJson(payloadJson, PurchaseOptionsDto::class.java)
                }.onFailure {
                    owner.host.logger.logException("BillingRequestHandler", "purchaseProduct", it)
                }.getOrNull()
            }
        }

        // A null payload also lands here, since it yields no product.
        val result = if (builtProduct == null || parsedOptions == null) {
            BillingResponse(InvalidPurchaseRequest)
        } else {
            owner.host.billingFacade.purchase(
                builtProduct,
                parsedOptions.subscriptionOfferId,
                PurchaseOptions(parsedOptions.offerPersonalized ?: false),
                transactionId,
                orderId
            )
        }

        val gson = owner.host.gson
        val isOk = result.value !is BillingError
        val errorDto = result.error?.toErrorDto()
        val purchaseInfo = result.getOrNull() as? PurchaseInfo
        val purchaseDto = purchaseInfo?.toPurchaseDto()

        return gson.toJson(
            PurchaseResultDto(
                isOk,
                errorDto,
                purchaseDto
            )
        )
    }

}
