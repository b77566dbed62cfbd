/*
 * Decides whether an in-app purchase is valid in three steps: a signature check, then a cache of
 * validations keyed by purchase token, then a server call. How long a cached record stays fresh
 * depends on its last outcome. Each server outcome is written back to the purchase-validation
 * store with the current time. Store access runs on the billing IO dispatcher, and analytics
 * reports run on the reporter's logic dispatcher. Server and client errors never overwrite the
 * last known validity, so later decisions keep relying on it.
 */
package pellevan.saykit.a

import kotlinx.coroutines.withContext
import pellevan.saykit.core.ClientErrorResponse
import pellevan.saykit.core.ParsedResponse
import pellevan.saykit.core.PlatformBillingValidator
import pellevan.saykit.core.ServerErrorResponse
import pellevan.saykit.core.ValidationDecision
import pellevan.saykit.core.ValidationRequest
import pellevan.saykit.core.ValidationResult
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseValidation
import pellevan.shared.util.trimOrNullIfBlank
import kotlin.time.Duration.Companion.seconds

internal suspend fun PlatformBillingValidator.validateInternalPurchase(
    purchaseToken: String,
    signedData: String,
    signature: String,
    price: Float,
    currency: String,
    orderId: String?,
): ValidationDecision {
    deps.logger.log("PlatformBillingValidator", "validateInternalPurchase", "purchaseToken = $purchaseToken")
    // Only a false result ignores the purchase; any other result goes on to the cache check.
    if (PlatformBillingValidator.validateSignature(this, signedData, signature) == false) {
        return ValidationDecision.Ignored
    }

    val lastValidation =
        withContext(deps.billing.holder.get().ioDispatcher) {
            deps.billing.findPurchaseValidation(purchaseToken)
        }
    if (lastValidation != null) {
        // The freshness window depends on the last outcome. Valid uses cacheLifetime, Invalid uses
        // hourTimeout and ClientError uses retryTimeout. ServerError gets zero, so its record is
        // skipped as long as elapsed time is not negative.
        val ttl =
            when (lastValidation.lastResult) {
                ValidationResult.Valid -> cacheLifetime
                ValidationResult.Invalid -> hourTimeout
                ValidationResult.ServerError -> 0.seconds
                ValidationResult.ClientError -> retryTimeout
            }
        // The comparison is strict. For example, with a 60-second ttl, a record stamped at 100s is
        // reused at 159s but not at 160s.
        if ((deps.currentDuration.value - lastValidation.timestamp) < ttl) {
            deps.logger.log("PlatformBillingValidator", "validateInternalPurchase", "Using cache: $lastValidation")
            // A cached success carries a null token; only a fresh server response supplies one.
            return when (lastValidation.lastResult) {
                ValidationResult.Valid -> ValidationDecision.Success(null)
                ValidationResult.Invalid -> ValidationDecision.NoResult
                ValidationResult.ServerError, ValidationResult.ClientError -> {
                    // For cached errors, null means validity was never established, so the
                    // purchase is ignored.
                    when (lastValidation.isValidLastKnown) {
                        null -> ValidationDecision.Ignored
                        true -> ValidationDecision.Success(null)
                        false -> ValidationDecision.NoResult
                    }
                }
            }
        }
    }

    // The order id fills both order_id and googleTransactionId, and the purchase token is sent as
    // googleInvoiceId.
    val jsonText =
        toJson(
            ValidationRequest(
                price = price,
                currency = currency,
                signed_data = signedData,
                order_id = orderId,
                signature = signature,
                googleTransactionId = orderId,
                googleInvoiceId = purchaseToken
            )
        )
    // A serialization failure is reported but not cached, so the next call tries again.
    if (jsonText == null) {
        withContext(deps.analyticsReporter.holder.get().logicDispatcher) {
            deps.analyticsReporter.reportSerializationError("Failed to serialize input data")
        }
        return ValidationDecision.Ignored
    }
    when (val response = validateOnServer(jsonText)) {
        is ParsedResponse -> {
            // An invalid result is stored with isValidLastKnown false, which also makes later
            // error fallbacks decide NoResult.
            if (!response.result.isValid()) {
                withContext(deps.billing.holder.get().ioDispatcher) {
                    deps.billing.insertPurchaseValidation(
                        DbPurchaseValidation(
                            purchaseToken = purchaseToken,
                            lastResult = ValidationResult.Invalid,
                            isValidLastKnown = false,
                            timestamp = deps.currentDuration.value,
                        )
                    )
                }

                withContext(deps.analyticsReporter.holder.get().logicDispatcher) {
                    deps.analyticsReporter.reportValidationError(response.message)
                }

                return ValidationDecision.NoResult
            }

            // A valid result refreshes the record and sets isValidLastKnown true for later error
            // fallbacks.
            withContext(deps.billing.holder.get().ioDispatcher) {
                deps.billing.insertPurchaseValidation(
                    DbPurchaseValidation(
                        purchaseToken = purchaseToken,
                        lastResult = ValidationResult.Valid,
                        isValidLastKnown = true,
                        timestamp = deps.currentDuration.value,
                    )
                )
            }

            // The server token is trimmed, and a blank token becomes null.
            return ValidationDecision.Success(response.result.token().trimOrNullIfBlank)
        }

        is ServerErrorResponse,
        ClientErrorResponse -> {
            // On the next call, ServerError has zero ttl and goes straight back to the server,
            // while ClientError waits out retryTimeout.
            val result =
                if (response is ServerErrorResponse) {
                    ValidationResult.ServerError
                } else {
                    ValidationResult.ClientError
                }

            withContext(deps.analyticsReporter.holder.get().logicDispatcher) {
                deps.analyticsReporter.reportRemoteError()
            }

            // A first-time error stores isValidLastKnown as null. An existing record keeps its
            // validity and only changes its result and timestamp, so a previously valid purchase
            // stays Success during outages.
            val updated =
                if (lastValidation == null) {
                    DbPurchaseValidation(
                        purchaseToken = purchaseToken,
                        lastResult = result,
                        isValidLastKnown = null,
                        timestamp = deps.currentDuration.value,
                    )
                } else {
                    lastValidation.copy(
                        lastResult = result,
                        timestamp = deps.currentDuration.value,
                    )
                }
            withContext(deps.billing.holder.get().ioDispatcher) {
                deps.billing.insertPurchaseValidation(updated)
            }

            // The decision falls back to the last known validity from before this attempt
            return when (lastValidation?.isValidLastKnown) {
                true -> ValidationDecision.Success(null)
                null -> ValidationDecision.Ignored
                else -> ValidationDecision.NoResult
            }
        }
    }
}
