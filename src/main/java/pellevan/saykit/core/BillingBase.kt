/*
 * Gives a store billing service one shared way to log, report and answer with a billing error, and
 * one route to its collaborators, all read from the SdkContext it is built with. The alias
 * properties all return the instance itself. The accessor methods return the same sdk.billing,
 * sdk.purchaseStore or sdk.billingParts object under several names, so whatever the context holds
 * is what every alias sees.
 */
package pellevan.saykit.core

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails

/**
 * What a store's billing service shares: its error handling and the parts it works with. The
 * service's pieces reach those parts under the names store, dependencies, app, services and deps;
 * each is the service itself.
 */
abstract class BillingBase(val sdk: SdkContext) {
    /** Whether bought purchases are checked with the validation server. */
    @Volatile
    var validationEnabled = false

    /**
     * Each alias returns this, so store.connection, deps.connection and app.connection all read
     * the same connection.
     */
    val store: BillingBase get() = this
    val dependencies: BillingBase get() = this
    val app: BillingBase get() = this
    val services: BillingBase get() = this
    val deps: BillingBase get() = this

    /**
     * A getter, not a captured value: it reads sdk on every access and so follows whatever billing
     * connection the context holds at that moment.
     */
    val connection: BillingConnection get() = sdk.billing
    val scope get() = sdk.scope

    fun logger(): Logger = sdk.logger
    fun loggerProvider(): Logger = sdk.logger
    fun billingConnection(): BillingConnection = sdk.billing
    fun productDetailsSource(): BillingConnection = sdk.billing
    fun productDetailsQuery(): BillingConnection = sdk.billing
    fun productIdStore(): ProductIdStore = sdk.billingParts.productIds
    fun errorReporter(): IapReporter = sdk.billingParts.reporter
    fun observer(): DefaultPurchaseObserver = sdk.billingParts.observer
    internal fun purchaseStorage(): PurchaseStorage = sdk.purchaseStore
    internal fun productStore(): PurchaseStorage = sdk.purchaseStore
    internal fun failedConfirmationStore(): PurchaseStorage = sdk.purchaseStore
    internal fun purchaseStore(): PurchaseStorage = sdk.purchaseStore

    /** Logs the error of [functionName], reports it as an SDK billing error, and answers with it. */
    suspend fun handleError(error: BillingError, functionName: String, action: String): BillingResponse {
        Log.message(sdk.logger, "GoogleBilling", functionName, "error=$error operation=$action")
        // The error goes through ReportErrorLambda to IapReporter.reportError, which sends it as
        // "functionName: error". The log line above is written first, so the log keeps the error
        // even when the report fails.
        ReportErrorLambda(error, errorReporter(), functionName)()
        return BillingResponse(error)
    }

    /**
     * The same log, report and answer as handleError, typed as a BillingErrorResult.
     */
    suspend fun reportFailure(error: BillingError, functionName: String, action: String): BillingErrorResult =
        handleError(error, functionName, action)

    fun createBillingError(result: BillingResult, message: String): BillingError = BillingErrorMapper.map(result, message)

    fun createBillingProduct(details: ProductDetails, type: ConfirmType?, productType: BillingProductType): BillingProduct? =
        ProductDetailsMapper.toProductInfo(details, type, productType)
}
