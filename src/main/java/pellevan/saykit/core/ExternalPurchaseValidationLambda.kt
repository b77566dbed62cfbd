/*
 * Validates an external purchase from a JSON request and returns the validator's response, or
 * null. A null request, or one the validator can't parse, is reported as an IAP error and yields
 * null. Otherwise the raw JSON is validated. Success returns its response and a skip returns null.
 * A failure reports the parsed price, product id and currency with the error message, then still
 * returns the failure response. Every report runs on the IO dispatcher and finishes before the
 * method returns.
 */
package pellevan.saykit.core

import kotlinx.coroutines.withContext

internal class ExternalPurchaseValidationLambda(private val validator: PlatformBillingValidator, private val json: String?) {
    suspend fun run(): Any? {
        logMethod(validator.deps.getLogger(), "PlatformBillingValidator", "validateExternalPurchase", "requestJson=$json")
        // The local copy lets the null check below smart-cast the value for the rest of the
        // method.
        val json = json
        if (json == null) {
            val errorReporter = validator.deps.getErrorReporter() as IapErrorReporter
            withContext(
                errorReporter.dependencies.getDispatchers().io,
            ) { ReportIapErrorLambda(errorReporter, "Input json is null or blank")() }
            return null
        }
        // The parsed request only gates validation and supplies fields for a failure report,
        // because validation itself takes the original string.
        val request = validator.parseRequest(json)
        if (request == null) {
            val errorReporter = validator.deps.getErrorReporter() as IapErrorReporter
            withContext(
                errorReporter.dependencies.getDispatchers().io,
            ) { ReportIapErrorLambda(errorReporter, "Failed to deserialize input json")() }
            return null
        }
        return when (val validationResult = validator.validate(json)) {
            is ValidationSuccess -> validationResult.response
            ValidationSkipped -> null
            is ValidationFailure -> {
                val errorReporter = validator.deps.getErrorReporter() as IapErrorReporter
                val price = request.price
                val productId = request.productId
                val currency = request.currency
                val reason = validationResult.error.message
                val store = Store.Google
                // The failure report runs as the block on the IO dispatcher, and the caller waits
                // for it before getting the response.
                withContext(
                    errorReporter.dependencies.getDispatchers().io,
                    ReportValidationFailureLambda(errorReporter, price, productId, currency, reason)
                )
                validationResult.response
            }
        }
    }
}
