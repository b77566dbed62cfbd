/*
 * Stores a purchase token's last ValidationResult, its nullable last known validity and a Duration
 * timestamp.
 */
package pellevan.saykit.feature.purchase.data.db.model

import kotlin.time.Duration
import pellevan.saykit.core.ValidationResult

data class DbPurchaseValidation(
    val purchaseToken: String,
    val lastResult: ValidationResult,
    val isValidLastKnown: Boolean?,
    val timestamp: Duration,
) {
    companion object {
        /**
         * Keeps the token and isValidLastKnown from validation and replaces only the result and
         * timestamp.
         */
        @JvmStatic
        fun copyWith(validation: DbPurchaseValidation, lastResult: ValidationResult, timestamp: Duration) =
            DbPurchaseValidation(
                purchaseToken = validation.purchaseToken,
                lastResult = lastResult,
                isValidLastKnown = validation.isValidLastKnown,
                timestamp = timestamp,
            )
    }
}
