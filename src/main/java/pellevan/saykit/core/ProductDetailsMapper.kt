/*
 * Converts Google Play Billing ProductDetails into the app's product models. One-time products
 * become InAppProduct. Subscriptions become SubscriptionProduct, with one chosen main offer and
 * the remaining offers listed as Offer entries. Prices are micros divided by one million, and
 * billing periods turn ISO-8601 text into short strings such as "1 m". For a subscription,
 * toProductInfo picks the main offer; filterOffersByToken then drops it and maps each remaining
 * offer with toSubscriptionOffer.
 */
package pellevan.saykit.core

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import java.time.Period
import java.util.NoSuchElementException

object ProductDetailsMapper {

    /**
     * Keeps the input order. Every offer whose token equals the given one is dropped, and offers
     * that map to null are left out.
     */
    fun filterOffersByToken(list: List<ProductDetails.SubscriptionOfferDetails>, token: String): List<Offer> {
        return list.asSequence()
            .filter { isOtherOffer(token, it) }
            .mapNotNull { toSubscriptionOffer(it) }
            .toList()
    }

    fun isOtherOffer(token: String, details: ProductDetails.SubscriptionOfferDetails): Boolean {
        return details.offerToken != token
    }

    /**
     * Describes an offer by its most expensive pricing phase. For example, a free week followed by
     * 4990000 micros monthly gives price 4.99, period "1 m" and freeTrialOffer true.
     */
    fun toSubscriptionOffer(details: ProductDetails.SubscriptionOfferDetails): Offer? {
        val pricingPhaseList = details.pricingPhases.pricingPhaseList
        // An offer with no pricing phases throws NoSuchElementException here, so the whole
        // filterOffersByToken call fails instead of skipping it.
        if (pricingPhaseList.isEmpty()) {
            throw NoSuchElementException()
        }
        val maxBy = pricingPhaseList.maxByOrNull { it.priceAmountMicros } ?: return null
        // Any zero-priced phase marks the offer as having a free trial.
        val freeTrialOffer = details.pricingPhases.pricingPhaseList.any { it.priceAmountMicros == 0L }
        val billingPeriod = formatBillingPeriod(maxBy.billingPeriod)
        val priceMicros = maxBy.priceAmountMicros
        val price = Price(
            priceMicros.toFloat() / 1000000.0f,
            maxBy.priceCurrencyCode,
            maxBy.formattedPrice,
        )
        return Offer(
            details.offerId.orEmpty(),
            details.offerToken,
            freeTrialOffer,
            billingPeriod,
            price,
        )
    }

    /**
     * Period.parse throws DateTimeParseException on malformed text. The positive year, month and
     * day parts are joined with spaces, and zero or negative parts are skipped. For example, P1Y2M
     * gives "1 y 2 m", and P0D gives an empty string.
     */
    fun formatBillingPeriod(s: String): String {
        val period = Period.parse(s)
        val sb = StringBuilder()
        if (period.years > 0) {
            sb.append(period.years).append(" y")
        }
        if (period.months > 0) {
            if (sb.isNotEmpty()) {
                sb.append(" ")
            }
            sb.append(period.months).append(" m")
        }
        if (period.days > 0) {
            if (sb.isNotEmpty()) {
                sb.append(" ")
            }
            // Seven or more days are shown as weeks plus leftover days. P10D gives "1 w 3 d", and
            // P14D gives "2 w". A P1W input parses to 7 days and gives "1 w".
            if (period.days >= 7) {
                val weeks = period.days / 7
                sb.append(weeks).append(" w")
                val remainingDays = period.days - (weeks * 7)
                if (period.days > weeks * 7) {
                    sb.append(" ").append(remainingDays).append(" d")
                }
            } else {
                sb.append(period.days).append(" d")
            }
        }
        return sb.toString()
    }

    /**
     * Returns null when the billing product type differs from productType, when confirmType maps to
     * a different product type, or when the needed offer details are absent.
     */
    fun toProductInfo(
        details: ProductDetails,
        confirmType: ConfirmType?,
        productType: ProductType,
    ): PurchaseItem? {
        // The exhaustive when maps the app's type to the billing library's type string, which is
        // compared with the product's own type.
        val targetProductType = when (productType) {
            ProductType.InApp -> BillingClient.ProductType.INAPP
            ProductType.Subscription -> BillingClient.ProductType.SUBS
        }
        if (targetProductType != details.productType) {
            return null
        }
        // A confirmType whose mapped product type conflicts with productType rejects the product.
        // A null confirmType skips this check.
        if (confirmType != null && ProductTypeMapper.toProductType(confirmType) != productType) {
            return null
        }
        // Only ConfirmType.Subscription takes the subscription path. A null confirmType takes the
        // one-time branch.
        return if (confirmType == ConfirmType.Subscription) {
            // A subscription with no offer list, or an empty one, yields null.
            val subscriptionOfferDetailsList = details.subscriptionOfferDetails ?: return null
            // Prefers the base plan, which has no offer id.
            val offerDetails = subscriptionOfferDetailsList.firstOrNull { it.offerId == null }
                ?: subscriptionOfferDetailsList.firstOrNull() ?: return null

            // Uses the highest-priced phase, as toSubscriptionOffer does. An offer with no phases
            // throws NoSuchElementException.
            val maxBy = offerDetails.pricingPhases.pricingPhaseList.asSequence().maxByOrNull { it.priceAmountMicros }
                ?: throw NoSuchElementException()
            val priceMicros = maxBy.priceAmountMicros
            val price = Price(
                priceMicros.toFloat() / 1000000.0f,
                maxBy.priceCurrencyCode,
                maxBy.formattedPrice,
            )
            // The chosen offer's token becomes the product's own token, and that same token is
            // filtered out of the listed other offers.
            SubscriptionProduct(
                details.productId,
                details.name,
                details.description,
                price,
                offerDetails.offerToken,
                formatBillingPeriod(maxBy.billingPeriod),
                filterOffersByToken(subscriptionOfferDetailsList, offerDetails.offerToken),
            )
        } else {
            // A one-time product without purchase offer details yields null. The confirmType,
            // which may be null, is passed through unchanged to InAppProduct.
            val oneTimePurchaseOfferDetails = details.oneTimePurchaseOfferDetails ?: return null
            val priceAmountMicros = oneTimePurchaseOfferDetails.priceAmountMicros
            val priceCurrencyCode = oneTimePurchaseOfferDetails.priceCurrencyCode
            val formattedPrice = oneTimePurchaseOfferDetails.formattedPrice
            val price = Price(
                priceAmountMicros.toFloat() / 1000000.0f,
                priceCurrencyCode,
                formattedPrice,
            )
            InAppProduct(
                details.productId,
                confirmType,
                details.name,
                details.description,
                price,
            )
        }
    }
}
