/*
 * Builds the billing parts lazily from the DiComponent and exposes them through the getters of the
 * interfaces it implements, together with the container's logger, dispatchers, clock, HTTP client
 * and analytics; each part is handed this component and pulls what it needs from it. Several
 * getters return one instance under different names: one IapReporter sits behind three reporter
 * getters, and one ValidationIds behind four id getters. start must run before the activity
 * tracker follows lifecycle changes and before the stored purchases are read. Alongside it sit the
 * small helpers those parts use: the reporter, the dispatcher wrappers, the query lambdas and the
 * product mapping.
 */
package pellevan.saykit.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.driver.AndroidSQLiteDriver
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import pellevan.saykit.SayKit
import pellevan.saykit.feature.purchase.data.db.BillingDatabase
import pellevan.saykit.feature.purchase.data.db.BillingDatabase_Impl
import pellevan.saykit.feature.purchase.data.db.dao.FailedConfirmationDao
import pellevan.saykit.feature.purchase.data.db.dao.ProductInfoDao
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseValidationDao
import pellevan.shared.common.AppInfo
import pellevan.shared.common.CurrentDateTime
import pellevan.shared.platform.CurrentDuration

/**
 * The billing part of the container: it makes the billing parts once, on first use, and is the
 * view of the container they read. [start] turns billing on or off as the game's config says.
 */
internal class BillingComponent(private val c: DiComponent, activity: Activity?) : BillingParts, CoreService,
    SessionInfo, SdkSettings, NetworkClient, Session, Platform, HttpRouter {

    /**
     * Opened on the first read of database or of any DAO getter, at the app's database path for
     * saykit_billing.db. TRUNCATE keeps SQLite's rollback journal instead of write-ahead logging,
     * and truncates the journal to zero length at each commit.
     */
    val database: BillingDatabase by lazy {
        Room.databaseBuilder(c.context.getDatabasePath("saykit_billing.db").path) { BillingDatabase_Impl() }
            .setDriver(AndroidSQLiteDriver())
            .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
            .build()
    }
    /**
     * dispatchers() hands out this wrapper. IapReporter and DefaultPurchaseObserver cast what
     * dispatchers() returns to AppDispatchers, so it must stay one.
     */
    private val appDispatchers = AppDispatchers(c.dispatchers)
    /**
     * Made at once with the activity given, which may be null. It hears later activity changes
     * only after start registers it.
     */
    val activities = ActivityTracker(activity)
    /**
     * Kotlin's lazy is synchronized by default, so each part below is built once, on its first
     * read, even when two threads race to read it.
     */
    val purchaseStorage by lazy { PurchaseStorage(this) }
    val connection by lazy { BillingConnection(c, activities) }
    /**
     * Built from the connection and the purchase storage above, so reading it first also builds
     * both of them.
     */
    val confirmer by lazy { PurchaseConfirmer(connection, purchaseStorage) }
    val validator by lazy { PlatformBillingValidator(this) }
    val service by lazy { GoogleBillingService(c) }
    val manager by lazy { BillingManager(c) }
    val helper by lazy { BillingReconfirmationHelper(c) }
    val reporter by lazy { IapReporter(this) }
    val observer by lazy { DefaultPurchaseObserver(this) }
    val dialogs by lazy { DialogHostImpl(this) }
    val alreadyOwnedEvents by lazy { PurchaseEventsImpl(c) }
    val productIds = ProductIdStore()
    private val ids = ValidationIds()

    /** Reads the failed confirmations; the start then turns billing and validation on or off. */
    suspend fun start() {
        (c.context as? Application)?.registerActivityLifecycleCallbacks(activities)
        // Runs after the tracker is registered. When context is not an Application, the
        // registration is skipped and the tracker is never registered.
        purchaseStorage.refresh()
    }

    /**
     * Each getter here is an override, so every name is required by one of the implemented
     * interfaces, even where several names return the same object.
     */
    override fun getHost(): BillingParts = this
    override fun getDependencies(): PaymentsBridge = this
    override fun getBillingManager(): BillingFacade = manager
    override fun getJsonSerializer(): Gson = c.gson
    override fun getBillingFacade(): BillingFacade = manager
    override fun billingService(): GoogleBillingService = service
    override fun getProductsApi(): GoogleBillingService = service
    override fun getErrorReporter(): IapReporter = reporter
    override fun getAnalyticsReporter(): IapReporter = reporter
    override fun getPurchaseValidationReporter(): IapReporter = reporter
    override fun getDialogHost(): DialogHostImpl = dialogs
    override fun getActivityTracker(): ActivityTracker = activities
    override fun getCoroutineDispatchers(): CoroutineDispatchers = c.dispatchers
    override fun getDispatchers(): CoroutineDispatchers = c.dispatchers
    /**
     * getDispatchers and getDispatcherProvider hand out c.dispatchers itself; this one returns the
     * AppDispatchers wrapper that the reporter and the observer cast.
     */
    override fun dispatchers(): DispatcherProvider = appDispatchers
    override fun getDispatcherProvider(): DispatcherProvider = c.dispatchers
    override fun getEvents(): AnalyticsTracker = c.eventTracker
    override fun getAnalyticsTracker(): AnalyticsTracker = c.eventTracker
    override fun getEventSink(): AnalyticsTracker = c.eventTracker
    override fun getEventTracker(): AnalyticsTracker = c.eventTracker
    override fun getLogger(): Logger = c.logger
    override fun getGson(): Gson = c.gson
    override fun getContext(): Context = c.context
    override fun getAppConfig(): DiComponent = c
    override fun getAppInfo(): AppInfo = c.appInfo
    override fun getCurrentDateTime(): CurrentDateTime = c.currentDateTime
    override fun getCurrentDuration(): CurrentDuration = c.currentDuration
    override fun getHttpClient(): HttpClient = c.http
    /**
     * CrashReporter is an object, so both getters return the same single instance.
     */
    override fun getCrashReporter(): CrashReporter = CrashReporter
    override fun getCrashReporterProvider(): CrashReporterProvider = CrashReporter
    /**
     * All four id getters share one ValidationIds, whose idfa, idfv and edid are always null and
     * whose version is SAYKIT_VERSION.
     */
    override fun getIdfaProvider(): ValidationIds = ids
    override fun getIdfvProvider(): ValidationIds = ids
    override fun getEdidProvider(): ValidationIds = ids
    override fun getSayKitInfo(): ValidationIds = ids
    override fun getBilling(): PurchaseStorage = purchaseStorage
    override fun getBillingDatabase(): BillingDatabase = database
    /**
     * Each DAO getter asks the database for its DAO on every call, so whichever runs first opens
     * the database.
     */
    override fun getProductInfoDao(): ProductInfoDao = database.productInfoDao()
    override fun getPurchaseValidationDao(): PurchaseValidationDao = database.validationDao()
    override fun getFailedConfirmationDao(): FailedConfirmationDao = database.failedConfirmationDao()
    override fun getDao(): FailedConfirmationDao = database.failedConfirmationDao()
    override fun getBillingService(): GoogleBillingService = service
    override fun getConnectivity(): ConnectionMonitor = c.connectionMonitor
    override fun getScope(): CoroutineScope = c.appScope
    override fun getReconfirmationHelper(): BillingReconfirmationHelper = helper
    override fun getPurchaseEvents(): PurchaseEventsImpl = alreadyOwnedEvents

    // The container's marker views, which no billing part reads.
    override fun getCoreService(): CoreService = this
    override fun getSessionInfo(): SessionInfo = this
    override fun getSdkSettings(): SdkSettings = this
    override fun getNetworkClient(): NetworkClient = this
    override fun getSession(): Session = this
    override fun getPlatform(): Platform = this
    override fun getExperimentState(): ExperimentState = c
    override fun getHttpRouter(): HttpRouter = this
    override fun getJson(): JsonProvider = c.gsonProvider as JsonProvider
}

/** The ids the validation request names the device and the SDK by. */
class ValidationIds {
    // The parts that make the advertising, vendor and experiment ids are not in this build yet, so
    // those go without a value.
    val idfa: String? get() = null
    val idfv: String? get() = null
    val edid: String? get() = null
    /**
     * Always the constant below, so every validation request names the same SDK version.
     */
    val version: String get() = SAYKIT_VERSION

    companion object {
        const val SAYKIT_VERSION = "1.0.0"
    }
}

/** The product ids of the last catalogue fetched. */
class ProductIdStore {
    @Volatile
    var ids: List<String> = emptyList()
        private set

    /**
     * Replaces the whole list instead of merging into it. The volatile field makes the new list
     * visible to readers on other threads.
     */
    fun save(ids: List<String>) {
        this.ids = ids
    }
}

/** The dispatchers as the purchase code reads them: the contexts, and the lazy io and default ones. */
class AppDispatchers(private val dispatchers: CoroutineDispatchers) : DispatcherProvider {
    val logicDispatcher get() = dispatchers.logic
    val ioDispatcher get() = dispatchers.io
    /**
     * io and ioDispatcher read two different members of CoroutineDispatchers.
     */
    val io get() = dispatchers.ioDispatcher
    /**
     * default holds the Lazy itself, not its value, so callers read default.value, and
     * Dispatchers.Default is first touched there.
     */
    val default = lazy { Dispatchers.Default }
}

typealias DefaultDispatchers = AppDispatchers

class DispatchersHolder(private val dispatchers: AppDispatchers) {
    fun get() = dispatchers

    fun current() = dispatchers
}

/**
 * The purchase analytics: the purchase event (iap_android), in-app offers (inapp_offer), the SDK's
 * billing errors (iap_sdk_error) and the validation outcomes.
 */
class IapReporter internal constructor(private val parts: BillingParts) {
    val host: BillingParts get() = parts
    val context: BillingParts get() = parts
    val dependencies: BillingParts get() = parts
    /**
     * Fails with ClassCastException unless parts.dispatchers() returns an AppDispatchers, as
     * BillingComponent's does.
     */
    val dispatchers = DispatchersHolder(parts.dispatchers() as AppDispatchers)
    val holder get() = dispatchers

    /** When each offer was last logged. */
    val lastShownTimes: MutableMap<String, Duration> = ConcurrentHashMap()

    /**
     * coroutineScope makes the call return only after IapPurchaseEventLambda and every coroutine
     * it launches in that scope have finished; a failure in any of them is rethrown here.
     */
    suspend fun reportIapPurchase(
        currency: String,
        receipt: String,
        price: Float,
        productId: String,
        signature: String,
        accountId: String?,
        profileId: String?,
    ) = coroutineScope { IapPurchaseEventLambda(currency, receipt, price, productId, signature, accountId, profileId, this@IapReporter)(this) }

    /** A purchase the server asks to tell Adjust of, with its revenue. */
    fun reportAdjustment(price: Float, currency: String, purchaseToken: String, adjustToken: String) {
        // The Float price widens to Double exactly, so 0.99f reaches Adjust as 0.9900000095367432,
        // not 0.99.
        val event = AdjustEvent(adjustToken)
        event.setRevenue(price.toDouble(), currency)
        event.setPurchaseToken(purchaseToken)
        Adjust.trackEvent(event)
    }

    /**
     * The text joins the method and the error, for example "fetchProducts: " followed by the
     * error's toString.
     */
    suspend fun reportError(method: String, error: BillingError) = ReportIapErrorLambda(this, "$method: $error")()

    fun reportSerializationError(message: String) = logError(this, "reportSerializationError", message, null)

    /**
     * A null message prints as the text null, which gives "validation failed: null".
     */
    fun reportValidationError(message: String?) = logError(this, "reportValidationError", "validation failed: $message", null)

    /**
     * Runs ServerValidationErrorLambda as the block of a child coroutineScope, so the call returns
     * once the lambda and its children finish.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun reportRemoteError() =
        coroutineScope(ServerValidationErrorLambda(this@IapReporter, "reportRemoteError", null) as suspend CoroutineScope.() -> Unit)

    /** Each answer of the validation server, logged. */
    fun report(success: Boolean, message: String?, body: String?) =
        Log.log(parts.logger, "PurchaseValidation", "report", "success=$success message=$message body=$body")

    companion object {
        /** An offer shown again is logged again only after this long. */
        val OFFER_LOG_INTERVAL = 1.hours

        @JvmStatic
        fun logError(owner: IapReporter, tag: String, message: String, throwable: Throwable?) {
            // Example: the tag reportValidationError with the message "validation failed: x" is
            // logged as "[IapReporter][reportValidationError] validation failed: x", and the same
            // message then goes out as an iap_sdk_error event.
            owner.parts.logger.log("[IapReporter][$tag] $message", throwable)
            AnalyticsEvents.sendEvent(owner.context.eventSink, "iap_sdk_error", errorMessage = message)
        }
    }
}

typealias AnalyticsReporter = IapReporter
typealias IapErrorReporter = IapReporter
typealias IapController = IapReporter

class ReportErrorLambda(private val error: BillingError, private val reporter: IapReporter, private val method: String) {
    /**
     * Lets BillingBase.handleError report through a plain call: invoking it forwards the method
     * and the error to reportError.
     */
    suspend operator fun invoke() = reporter.reportError(method, error)
}

class ReportValidationFailureLambda(
    private val reporter: IapReporter,
    private val price: Float,
    private val productId: String,
    private val currency: String,
    private val reason: String?,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is not used. With reason "expired", productId "gems", price 1.99f and currency
     * "USD", the text is "validation failed: expired, productId=gems, price=1.99, currency=USD".
     */
    override suspend fun invoke(scope: CoroutineScope) =
        ReportIapErrorLambda(reporter, "validation failed: $reason, productId=$productId, price=$price, currency=$currency")()
}

/** Keeps the confirm type of each bought product, where the confirmation of its purchase reads it. */
class DefaultPurchaseObserver internal constructor(private val parts: BillingParts) {
    val dispatchers = DispatchersHolder(parts.dispatchers() as AppDispatchers)

    /**
     * Saves the one product as a single-item list through parts.billing, which BillingComponent
     * answers with its purchaseStorage.
     */
    suspend fun syncPurchase(product: PurchaseItem) = parts.billing.save(listOf(product))
}

/** Shows the purchase result dialogs over the game's activity. */
class DialogHostImpl internal constructor(parts: BillingParts) {
    val dependencies: BillingParts = parts
    val dispatchers: BillingParts = parts
}

internal typealias ShowDialogLambda = ShowDialogJob

/** Dialog windows keep the game's full screen: the system bars stay hidden over them. */
object WindowStyler {
    fun style(window: Window) {
        // The decor view is made first: the window has no insets controller without it.
        window.decorView.windowInsetsController?.let {
            // The bars come back briefly on a swipe from an edge, then hide again by themselves.
            // If the decor view has no controller, nothing changes.
            it.hide(WindowInsets.Type.systemBars())
            it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }
}

/** A purchase the store already counts as owned: the game hears its purchases changed. */
class PurchaseEventsImpl(val deps: SdkContext) {
    suspend fun onAlreadyOwned(productId: String) {
        Log.log(deps.logger, "PurchaseEvents", "onAlreadyOwned", "productId=$productId")
        // The service's handler is set by BillingManager.initialize to call the manager's
        // callback, so the log line is written before the game is told.
        deps.billingService.handler()
    }
}

/** Waits [delayDuration], then confirms the failed confirmations again. */
class ReconfirmationJob internal constructor(
    private val delayDuration: Duration,
    private val host: BillingReconfirmationHelper,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // delay is cancellable, so cancelling the job during the wait skips the reconfirmation.
        delay(delayDuration)
        host.reconfirm()
    }
}

/** A list found, next to the error of the part that failed. */
class ListResult<T>(val value: List<T>?, val error: BillingError?)

/** The purchases not confirmed yet, with their products. */
internal class NonConfirmedProductsQuery(private val owner: BillingManager) : suspend (CoroutineScope) -> ListResult<PurchaseRecord> {
    /**
     * Uses the manager's guarded call, so an inactive manager yields a null list with
     * NotInitializedError. The list is passed on without checking that its elements are
     * PurchaseRecord.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) =
        owner.getNonConfirmedProducts().let { ListResult(it.result as List<PurchaseRecord>?, it.error) }
}

/** The purchases of consumables not consumed yet. */
internal class UnconsumedPurchasesQuery(private val owner: BillingManager) : suspend (CoroutineScope) -> ListResult<BillingPurchase> {
    /**
     * Keeps only the records whose product type is Consumable and hands back their purchases.
     * Records for consumable A and non-consumable B give [A's purchase]; a null list stays null,
     * and the error passes through.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) = owner.getNonConfirmedProducts().let { result ->
        val records = result.result as List<PurchaseRecord>?
        ListResult(records?.filter { it.product.type == ConfirmType.Consumable }?.map { it.purchase }, result.error)
    }
}

/** A product as the game reads it. */
fun PurchaseItem.toSayKitBillingProduct(): SayKitBillingProduct {
    // Products that are not subscriptions get a null period and null offers. Each offer of a
    // subscription is labelled FreeTrial when trial is set, and null otherwise.
    val subscription = this as? SubscriptionProduct
    return SayKitBillingProduct(
        type,
        id,
        name,
        description,
        details.price,
        details.currencyCode,
        details.formattedPrice,
        subscription?.period,
        subscription?.offers?.map {
            SayKitBillingProduct.Offer(
                it.token,
                it.period,
                it.price.price,
                it.price.currencyCode,
                it.price.formattedPrice,
                if (it.trial) "FreeTrial" else null,
            )
        },
    )
}
