/*
 * Checks in-app purchases in two stages: a local RSA signature check against a license key from
 * resources, then a POST of the request JSON to a verification endpoint. validatePurchase builds
 * and serializes the request and sends it only if the signature check returns true.
 * validateExternalPurchase sends caller-supplied JSON as is and returns the raw response body.
 * validateOnServer is shared by both: it reports each outcome to purchaseValidationReporter and
 * maps it to RequestFailed, InvalidResponse or ParsedResponse. The Gson helpers log, track and
 * record any failure and return null, and coroutine cancellation is always rethrown rather than
 * turned into a failure.
 */
package pellevan.saykit.core

import android.util.Base64
import com.google.gson.reflect.TypeToken
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import pellevan.saykit.R
import pellevan.saykit.util.NetworkError
import pellevan.shared.util.asString
import pellevan.shared.util.trimOrNullIfBlank

/**
 * Members of BillingDependencies are delegated to deps, so both forms reach the same dependency
 * object.
 */
internal class PlatformBillingValidator(
    val deps: AppComponent,
) : BillingValidator, BillingDependencies by deps {

    val cacheLifetime = 1.days
    val hourTimeout = 1.hours
    val retryTimeout = 1.hours

    /**
     * Returns RequestFailed without any network call when the signature check fails or
     * serialization returns null; otherwise it returns whatever validateOnServer answers.
     */
    suspend fun validatePurchase(
        price: Float,
        productId: String,
        transactionId: String,
        purchaseData: String,
        signature: String,
        currency: String,
    ): ServerAnswer {
        val tag = "validateInternalPurchase"

        val result: ServerAnswer = withContext(deps.dispatchers.logic) {
            // The arguments are positional, so their order must match the BillingValidationRequest
            // constructor exactly.
            val request = BillingValidationRequest(
                "google",
                currency,
                productId,
                price,
                transactionId,
                null,
                signature,
                purchaseData,
            )

            // Comparing with true makes both false (a bad signature) and null (a missing key or an
            // exception) count as failure.
            if (validateSignature(this@PlatformBillingValidator, purchaseData, signature) != true) {
                RequestFailed
            } else {
                // A null from toJson has already been logged and tracked there; here it only
                // becomes RequestFailed.
                toJson(request)?.let { validateOnServer(it) } ?: RequestFailed
            }
        }

        // The result is logged in a second dispatch after the validation block has finished.
        withContext(deps.dispatchers.logic) {
            deps.logger.debug(TAG, tag, "result=$result")
        }

        return result
    }

    /**
     * Takes an already serialized request and returns the response body for parsed and invalid
     * responses; InvalidResponse may carry a null body, and RequestFailed or any other answer
     * gives null.
     */
    suspend fun validateExternalPurchase(
        request: String,
    ): String? {
        val tag = "validateExternalPurchase"

        val result: String? = withContext(deps.dispatchers.logic) {
            when (val validation = validateOnServer(request)) {
                is ParsedResponse -> validation.json
                is InvalidResponse -> validation.json
                else -> null
            }
        }

        withContext(deps.dispatchers.logic) {
            deps.logger.debug(TAG, tag, "result=$result")
        }

        return result
    }

    suspend fun validateOnServer(json: String): ServerAnswer {
        val tag = "validateOnServer"

        deps.logger.debug(TAG, tag, "requestJson=$json")

        // The app key goes in the path, and device identifiers, SDK version, the current time in
        // whole seconds and the app version go in the query.
        val builder = HttpUrl.Builder()
            .scheme("https")
            .host("billing.example")
            .addPathSegment("iap")
            .addPathSegment("verify")
            .addPathSegment(deps.appConfig.appKey)
            .addQueryParameter("idfa", deps.idfaProvider.idfa)
            .addQueryParameter("idfv", deps.idfvProvider.idfv)
            .addQueryParameter("saykit", deps.sayKitInfo.version.asString)
            .addQueryParameter("ts", deps.currentDuration.value.inWholeSeconds.asString)
            .addQueryParameter("version", deps.appInfo.version.name)
        // Client time and edid are optional parameters, added only when their providers return
        // non-null.
        val clientTime = deps.currentDateTime.valueWithTimezone
        if (clientTime != null) {
            builder.addQueryParameter("client_time", clientTime)
        }
        val edid = deps.edidProvider.edid
        if (edid != null) {
            builder.addQueryParameter("edid", edid)
        }
        val url = builder.build()

        // Cancellation is rethrown, any other failure becomes a failed result
        val result = try {
            // Only the POST itself runs on the io dispatcher; the URL is built and the response is
            // handled in the caller's context.
            Result.success(
                withContext(deps.dispatchers.io) {
                    deps.httpClient.post(url, json)
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }

        val error = result.exceptionOrNull()
        // Any failure to obtain a response is reported with no body and ends as RequestFailed;
        // only NetworkError is also recorded with the crash reporter.
        if (error != null) {
            deps.purchaseValidationReporter.report(false, error.message, null)
            val message = "request=$json"
            if (error is NetworkError) {
                val logger = deps.logger
                if (logger.isEnabled) {
                    logger.error(formatLogMessage(TAG, tag, message), error)
                }
                deps.eventTracker.track("sk_exception", extra = message, extra2 = error.message)
                deps.crashReporter.crashlytics.recordException(error)
            } else {
                val logger = deps.logger
                if (logger.isEnabled) {
                    logger.error(formatLogMessage(TAG, tag, message), error)
                }
                deps.eventTracker.track("sk_exception", extra = message, extra2 = error.message)
            }
            return RequestFailed
        }

        val response = result.getOrThrow()
        deps.logger.debug(TAG, tag, "response code: ${response.code}")

        // A failure to read the body leaves body null instead of failing the call, so an error
        // status with an unreadable body gives InvalidResponse(null).
        val body = try {
            Result.success(response.body?.readAsString())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }.getOrNull()

        // The order matters: HTTP status is checked before the body, so a non-2xx reply is invalid
        // even with a parseable body.
        if (!response.isSuccessful) {
            deps.purchaseValidationReporter.report(false, "${response.code}: ${response.message}", body)
            return InvalidResponse(body)
        }
        if (body == null) {
            deps.purchaseValidationReporter.report(false, "Response body is null", null)
            return InvalidResponse(null)
        }
        val parsed = parseResponse(body)
        if (parsed == null) {
            deps.purchaseValidationReporter.report(false, "Failed to deserialize response", body)
            return InvalidResponse(body)
        }
        // A parsed body is returned as ParsedResponse whether or not its success flag is set; only
        // the reported status differs.
        if (parsed.success) {
            deps.purchaseValidationReporter.report(true, "Success", body)
        } else {
            deps.purchaseValidationReporter.report(false, "Response isn't success", body)
        }
        return ParsedResponse(parsed, body)
    }

    /**
     * Deserializes through a TypeToken; on any exception it logs, tracks, records the error and
     * returns null.
     */
    fun parseRequest(json: String): BillingValidationRequest? {
        val message = "json=$json"
        deps.logger.debug(TAG, "parseRequest", message)
        val result = runCatching {
            deps.gson.fromJson<BillingValidationRequest>(
                json,
                object : TypeToken<BillingValidationRequest>() {}.type,
            )
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            val logger = deps.logger
            if (logger.isEnabled) {
                logger.error(formatLogMessage(TAG, "parseRequest", message), error)
            }
            deps.eventTracker.track("sk_exception", extra = message, extra2 = error.message)
            deps.crashReporter.crashlytics.recordException(error)
        }
        return result.getOrNull()
    }

    /**
     * Serializing with the runtime class of request means fields of a subclass are included, not
     * only those of the declared type.
     */
    fun toJson(request: Any): String? {
        val message = "request=$request"
        deps.logger.debug(TAG, "BillingValidationRequest.toJson", message)
        val result = runCatching {
            deps.gson.toJson(
                request,
                request.javaClass,
            )
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            val logger = deps.logger
            if (logger.isEnabled) {
                logger.error(formatLogMessage(TAG, "BillingValidationRequest.toJson", message), error)
            }
            deps.eventTracker.track("sk_exception", extra = message, extra2 = error.message)
            deps.crashReporter.crashlytics.recordException(error)
        }
        return result.getOrNull()
    }

    /**
     * Same failure handling as parseRequest: the raw JSON goes into the tracked event and null is
     * returned.
     */
    fun parseResponse(json: String): BillingValidationResponse? {
        val message = "json=$json"
        deps.logger.debug(TAG, "parseResponse", message)
        val result = runCatching {
            deps.gson.fromJson<BillingValidationResponse>(
                json,
                object : TypeToken<BillingValidationResponse>() {}.type,
            )
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            val logger = deps.logger
            if (logger.isEnabled) {
                logger.error(formatLogMessage(TAG, "parseResponse", message), error)
            }
            deps.eventTracker.track("sk_exception", extra = message, extra2 = error.message)
            deps.crashReporter.crashlytics.recordException(error)
        }
        return result.getOrNull()
    }

    companion object {

        private const val TAG = "PlatformBillingValidator"

        // Returns null when the license key is missing or verification fails with an exception
        @JvmStatic
        fun validateSignature(
            validator: PlatformBillingValidator,
            data: String,
            signature: String,
        ): Boolean? {
            // The outer runCatching turns any exception from decoding, key generation or
            // verification into a null result, and the inner one turns a missing string resource
            // into a null key.
            val result = runCatching {
                val licenseKey = runCatching {
                    validator.deps.context.getString(R.string.sk_google_license_key)
                }.getOrNull()
                // A blank or whitespace-only key is treated the same as a missing one.
                val base64EncodedPublicKey = licenseKey?.trimOrNullIfBlank
                if (base64EncodedPublicKey == null) {
                    validator.deps.logger.debug(TAG, "validateSignature", "License key is null")
                    null
                } else {
                    // The decoded bytes must be an X.509-encoded RSA public key, or generatePublic
                    // throws and the result becomes null.
                    val decodedKey = Base64.decode(base64EncodedPublicKey, Base64.DEFAULT)
                    val publicKey = KeyFactory
                        .getInstance(KEY_FACTORY_ALGORITHM)
                        .generatePublic(X509EncodedKeySpec(decodedKey))
                    val instance = Signature.getInstance(SIGNATURE_ALGORITHM)
                    instance.initVerify(publicKey)
                    // The signature covers the exact UTF-8 bytes of the purchase data, so any
                    // change to that string before this point makes verify return false.
                    instance.update(data.toByteArray(Charsets.UTF_8))
                    instance.verify(Base64.decode(signature, Base64.DEFAULT))
                }
            }
            if (result.isSuccess) {
                validator.deps.logger.debug(TAG, "validateSignature", "Signature is valid")
            }
            if (result.exceptionOrNull() != null) {
                validator.deps.logger.debug(TAG, "validateSignature", "Signature is invalid")
            }
            return result.getOrNull()
        }

        /**
         * These algorithms must match how the purchase data was signed; any mismatch makes
         * verification fail.
         */
        private const val KEY_FACTORY_ALGORITHM = "RSA"
        private const val SIGNATURE_ALGORITHM = "SHA1withRSA"
    }
}
