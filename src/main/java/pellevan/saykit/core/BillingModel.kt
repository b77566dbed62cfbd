/*
 * Holds the value types the billing parts pass to one another and to the game. A requested Product
 * carries a ConfirmType, which ProductTypeMapper folds into the store's two ProductTypes.
 * Purchases reach the game as PurchaseInfo, and failures as BillingError objects, whose string
 * code the game sees through toErrorDto. validate turns a server answer (ServerAnswer) into an
 * ExternalValidation verdict, and toPayload turns a restore into a plain map. Typealiases and
 * alias getters give one value several names, so changing a type changes it under all of them.
 */
package pellevan.saykit.core

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult as StoreResult
import com.google.gson.annotations.SerializedName
import kotlin.time.Duration

// The billing model: product kinds, products and purchases, the errors and the results the
// billing parts hand each other. The parts name several of these in more than one way; each name
// is kept here as a typealias or an alias of the one type.

/** How a bought product is confirmed; the order matters, the first is consumed (see confirmPurchaseInternal). */
enum class ConfirmType(@JvmField val code: Int?, val value: String) {
    /**
     * The codes are what t1's c2 stores and BillingProductTypeConverter reads back. Changing or
     * reusing one makes stored rows read as another type, or fail checkNotNull when read.
     */
    Consumable(0, "consumable"),
    NonConsumable(1, "non_consumable"),
    Subscription(2, "subscription");

    /**
     * Consumable and NonConsumable both become InApp; only Subscription becomes the store's
     * subscription type.
     */
    fun toProductType(): ProductType = ProductTypeMapper.toProductType(this)
}

/** The store's two product types. */
enum class ProductType(val value: String) {
    /**
     * value is the BillingClient's own product-type string, and productType returns that same
     * string under a second name.
     */
    InApp(BillingClient.ProductType.INAPP),
    Subscription(BillingClient.ProductType.SUBS);

    val productType: String get() = value
}

typealias BillingProductType = ProductType

object ProductTypeMapper {
    /** Subscriptions are subscriptions in the store; every other kind, and no kind, is in-app. */
    fun toProductType(type: ConfirmType?): ProductType =
        if (type == ConfirmType.Subscription) ProductType.Subscription else ProductType.InApp
}

/**
 * The amount is a Float and formattedPrice is a separate ready-made string; currency only returns
 * currencyCode.
 */
data class Price(val price: Float, val currencyCode: String, val formattedPrice: String) {
    val currency: String get() = currencyCode
}

data class SubscriptionProduct(
    override val id: String,
    override val name: String,
    override val description: String,
    val price: Price,
    val offerToken: String,
    val period: String,
    val offers: List<Offer>,
) : PurchaseItem {
    /**
     * details and type satisfy PurchaseItem, so a subscription maps to ProductType.Subscription
     * through ConfirmType.toProductType.
     */
    override val details: Price get() = price
    override val type: ConfirmType get() = ConfirmType.Subscription
}

typealias ProductInfo = PurchaseItem
typealias BillingProduct = PurchaseItem

/** A product the game asks for: its store id and how it is confirmed. */
data class Product(val id: String, val kind: ConfirmType) {
    /**
     * These are second names for id and kind, and each pair always reads the same values.
     */
    val productId: String get() = id
    val type: ConfirmType get() = kind
}

typealias ProductRequest = Product

/** A purchase with the product it bought. */
internal data class PurchaseRecord(val purchase: BillingPurchase, val product: PurchaseItem)

/** A purchase as the game gets it; transactionId is what it confirms the purchase with. */
data class PurchaseInfo(
    @SerializedName("id") val storeProductId: String,
    @SerializedName("product_type") val confirmType: ConfirmType?,
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String,
    @SerializedName("transaction_id") val transactionId: String?,
    @SerializedName("receipt") val originalJson: String?,
    @SerializedName("signature") val signature: String?,
)

typealias PurchaseDto = PurchaseInfo

/**
 * PurchaseDto is an alias, so this returns the very same object; its SerializedName keys (id,
 * product_type, transaction_id and the rest) are the JSON field names.
 */
fun PurchaseInfo.toPurchaseDto(): PurchaseDto = this

/** How a purchase flow is launched. */
data class PurchaseOptions(val offerPersonalized: Boolean)

typealias PurchaseParams = PurchaseOptions

enum class Store { Google }

typealias StoreType = Store

/**
 * purchaseTime is a Duration, and toPayload sends it as whole milliseconds, so 1500.7 ms goes out
 * as 1500.
 */
data class SubscriptionPurchase(val productId: String, val purchaseTime: Duration, val purchaseToken: String)

/** Two lists that are merged list by list (OfferMerger). */
open class BidRequest(@JvmField val ids: List<*>?, @JvmField val tags: List<*>?)

/**
 * Passes both lists on as BidRequest's ids and tags, which here are never null.
 */
class ProductOffers(ids: List<*>, tags: List<*>) : BidRequest(ids, tags)

/** What a restore finds: the bought in-app products and the subscriptions. */
data class RestoredPurchases(val productIds: List<String>, val subscriptions: List<SubscriptionPurchase>) :
    BidRequest(productIds, subscriptions)

/** A value next to an error, for results that keep what they found when a part failed. */
data class ProductsResult(val value: Any?, val error: BillingError?)

/**
 * These are three names for BillingResponse, whose result and error toPayload reads.
 */
typealias BillingListResult = BillingResponse
typealias BillingErrorResult = BillingResponse
typealias PurchaseResult = BillingResponse

// Errors

/** A billing failure; [code] is what the game reads. */
abstract class BillingError(val code: String) {
    /**
     * Null unless a subclass overrides it. toErrorDto then falls back to toString, which for a
     * data object is its name, e.g. "BillingNetworkError".
     */
    open val message: String? get() = null
}

data class ErrorDto(@SerializedName("code") val code: String, @SerializedName("message") val message: String)

fun BillingError.toErrorDto() = ErrorDto(code, message ?: toString())

/**
 * is_ok, error and purchase are the JSON keys; error and purchase may be null.
 */
data class PurchaseResultDto(
    @SerializedName("is_ok") val isOk: Boolean,
    @SerializedName("error") val error: ErrorDto?,
    @SerializedName("purchase") val purchase: PurchaseDto?,
)

data object BillingNetworkError : BillingError("networkError")

data object BillingUnavailableError : BillingError("billingUnavailable")

data object BillingNotOwnedError : BillingError("itemNotOwned")

data object NotInitializedError : BillingError("notInitialized")

data object InvalidPurchaseRequest : BillingError("invalidPurchaseRequest")

data object InvalidPurchaseError : BillingError("invalidPurchase")

data object PurchaseDismissed : BillingError("purchaseDismissed")

data object PurchaseDeferred : BillingError("purchaseDeferred")

data object PurchaseAwaitingApproval : BillingError("purchaseAwaitingApproval")

/** Any other failure, described by its message. */
data class UnknownBillingError(override val message: String) : BillingError("unknownError")

/**
 * These aliases add names, not types. ItemUnavailable and ItemNotOwnedError are the one
 * BillingNotOwnedError object with code itemNotOwned, and an is-check on either name matches it.
 */
typealias RetryableResult = BillingNetworkError
typealias ServiceUnavailableError = BillingUnavailableError
typealias NetworkErrorResult = BillingUnavailableError
typealias ItemNotOwnedError = BillingNotOwnedError
typealias ItemUnavailable = BillingNotOwnedError

/**
 * Each getter reads its holder's instance on every access, so the three cancel names all give
 * UserCancelledError.instance.
 */
val BillingCanceledError: BillingError get() = UserCancelledError.instance
val UserCanceledError: BillingError get() = UserCancelledError.instance
val PurchaseCanceled: BillingError get() = UserCancelledError.instance
val BillingAlreadyOwnedError: BillingError get() = AlreadyOwnedError.instance
val ItemAlreadyOwnedError: BillingError get() = AlreadyOwnedError.instance
val AlreadyOwned: BillingError get() = AlreadyOwnedError.instance
val BillingDisconnectedError: BillingError get() = GoogleDisconnectedError.instance
val ServiceDisconnectedError: BillingError get() = GoogleDisconnectedError.instance
val PurchasePending: BillingError get() = PurchasePendingError.instance
val PurchaseInProgress: BillingError get() = PaymentAlreadyLaunched.INSTANCE

object BillingErrorMapper {
    /** A store answer with no error of its own, described by [message] and the store's code. */
    fun map(result: StoreResult, message: String): BillingError =
        UnknownBillingError("$message, code=${result.responseCode}, message=${result.debugMessage}")
}

// Validation verdicts

/** What the cached validation (validateInternalPurchase) decides; NoResult means invalid. */
sealed class ValidationDecision {
    /**
     * Only Success carries a token, and that token may be null.
     */
    data object Ignored : ValidationDecision()

    data object NoResult : ValidationDecision()

    data class Success(val token: String?) : ValidationDecision()
}

typealias InvalidPurchase = ValidationDecision.NoResult
typealias NoResult = ValidationDecision.NoResult

/** The verdict a purchase flow acts on. */
sealed interface PurchaseValidation

/** The verdict on an external purchase, with the server's answer. */
sealed interface ExternalValidation

/**
 * One type serves both verdict families, so a success from validate can be used where a
 * PurchaseValidation is expected.
 */
data class ValidationSuccess(val response: String?) : PurchaseValidation, ExternalValidation

data object ValidationFailed : PurchaseValidation

data class AdjustRequired(val adjustToken: String) : PurchaseValidation

data object ValidationSkipped : ExternalValidation

data class ValidationFailure(val error: Throwable, val response: String?) : ExternalValidation

/** The stored outcome of a validation (t2). */
enum class ValidationResult { Valid, Invalid, ServerError, ClientError }

/** The validation server's answer. */
sealed interface ServerAnswer

/** The request could not be made: nothing reached the server. */
data object ClientErrorResponse : ServerAnswer

/** The server answered with an error status or a body that does not parse. */
data class InvalidResponse(val json: String?) : ServerAnswer

/**
 * result and message are second names for parsed and json.
 */
data class ParsedResponse(val parsed: BillingValidationResponse, val json: String) : ServerAnswer {
    val result: BillingValidationResponse get() = parsed
    val message: String get() = json
}

typealias RequestFailed = ClientErrorResponse
typealias ServerErrorResponse = InvalidResponse

/**
 * Gson writes each field under its SerializedName key; only attemptId may be null.
 */
data class BillingValidationRequest(
    @SerializedName("store") val store: String,
    @SerializedName("currency") val currency: String,
    @SerializedName("product_id") val productId: String,
    @SerializedName("price") val price: Float,
    @SerializedName("transaction_id") val transactionId: String,
    @SerializedName("attempt_id") val attemptId: String?,
    @SerializedName("signature") val signature: String,
    @SerializedName("signed_data") val purchaseData: String,
)

/**
 * There are no SerializedName keys here, so Gson uses the field names as JSON keys. The snake_case
 * names go out as they stand, googleTransactionId and googleInvoiceId go out in camelCase, and the
 * Suppress silences Kotlin's naming check.
 */
@Suppress("PropertyName")
data class ValidationRequest(
    val price: Float,
    val currency: String,
    val signed_data: String,
    val order_id: String?,
    val signature: String,
    val googleTransactionId: String?,
    val googleInvoiceId: String,
)

// Retries

typealias RetryRequest = String?
typealias RetryReason = String?

sealed interface RetryOutcome

/**
 * As data objects, each outcome is a single instance that prints its own name.
 */
data object NoRetryOutcome : RetryOutcome

data object RetryNothingToAccept : RetryOutcome

data object RetryCompleted : RetryOutcome

data object RetryPartiallyFailed : RetryOutcome

typealias FailedConfirmation = pellevan.saykit.feature.purchase.data.db.model.DbFailedConfirmation

/** Sent when stored confirmations went through again. */
data object PurchasesUpdatedReceived

// Logging

/** One log line of a billing part: its category and method, then the message or the failure. */
object Log {
    /**
     * Puts category and method in brackets before the message. Category "BillingStorage", method
     * "completePurchase" and message "token=a" log "[BillingStorage][completePurchase] token=a"; a
     * null message logs as "null".
     */
    fun log(logger: Logger, category: String, method: String, message: String?) = logger.log("[$category][$method] $message")

    /**
     * message, write, d and debug all pass straight to log, so they produce the same line.
     */
    fun message(logger: Logger, category: String, method: String, message: String?) = log(logger, category, method, message)

    fun write(logger: Logger, category: String, method: String, message: String?) = log(logger, category, method, message)

    fun d(logger: Logger, category: String, method: String, message: String?) = log(logger, category, method, message)

    fun debug(logger: Logger, category: String, method: String, message: String?) = log(logger, category, method, message)

    /**
     * The throwable goes to the logger beside the bare prefix; error makes the same call.
     */
    fun exception(logger: Logger, category: String, method: String, throwable: Throwable) =
        logger.log("[$category][$method]", throwable)

    fun error(logger: Logger, category: String, method: String, throwable: Throwable) = exception(logger, category, method, throwable)
}

typealias BillingLifecycle = Log

/**
 * Builds the same line that log writes, without logging it.
 */
fun formatLogMessage(category: String, method: String, message: String?) = "[$category][$method] $message"

fun logMethod(logger: Logger, category: String, method: String, message: String?) = Log.log(logger, category, method, message)

/** Marks a store's purchase validator. */
interface BillingValidator

/** The game's billing entry: one purchase of one product. */
interface BillingFacade {
    suspend fun purchase(
        product: ProductRequest,
        offerToken: String?,
        params: PurchaseParams,
        accountId: String?,
        profileId: String?,
    ): BillingResponse
}

/**
 * OkHttp's string() reads the whole body and closes it, so the body can't be read again
 * afterwards.
 */
fun okhttp3.ResponseBody.readAsString(): String = string()

/** The server's verdict on an external purchase, with its answer. */
internal suspend fun PlatformBillingValidator.validate(json: String): ExternalValidation =
    when (val answer = validateOnServer(json)) {
        is ParsedResponse -> if (answer.parsed.success) {
            // A parsed answer counts only if its success flag is set; in either case the raw JSON
            // rides along in the verdict.
            ValidationSuccess(answer.json)
        } else {
            ValidationFailure(IllegalStateException("Response isn't success"), answer.json)
        }
        is InvalidResponse -> ValidationFailure(IllegalStateException("Invalid response"), answer.json)
        // Nothing reached the server, so there is no verdict: the purchase is skipped rather than
        // failed.
        ClientErrorResponse -> ValidationSkipped
    }

/** A restore's result as the game reads it. */
fun BillingResponse.toPayload(): Map<String, Any?> {
    // A result of any other type leaves products and subscriptions null. is_ok is true exactly
    // when error is null, so a restore that has both an error and found purchases reports both.
    val restored = result as? RestoredPurchases
    return mapOf(
        "is_ok" to (error == null),
        "error" to error?.toErrorDto(),
        "products" to restored?.productIds,
        "subscriptions" to restored?.subscriptions?.map {
            // Each subscription becomes a small map whose purchase_time is in whole milliseconds.
            mapOf("product_id" to it.productId, "purchase_time" to it.purchaseTime.inWholeMilliseconds, "purchase_token" to it.purchaseToken)
        },
    )
}
