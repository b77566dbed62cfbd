@file:Suppress("EXPOSED_FUNCTION_RETURN_TYPE")

package pellevan.saykit.core

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Build
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.driver.AndroidSQLiteDriver
import com.google.gson.Gson
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import pellevan.saykit.a.AssetChecker
import pellevan.saykit.a.JsonSerializer
import pellevan.saykit.a.MemoryInfo
import pellevan.saykit.a.MemoryTracker
import pellevan.saykit.a.reportMemory
import pellevan.saykit.feature.analytics.database.AnalyticsDatabase
import pellevan.saykit.feature.analytics.database.AnalyticsDatabase_Impl
import pellevan.shared.common.AppInfo
import pellevan.shared.common.CurrentDateTime
import pellevan.shared.common.TimeDiffer
import pellevan.shared.platform.CurrentDuration

/**
 * The container: it creates every part of the SDK once and hands each the views of itself that
 * the part's dependency interfaces name. The member-less dependency types are views of the
 * container itself.
 */
class DiComponent(context: Context, val appKey: String) : ServiceContainer(), SdkContext, SdkServices, MigrationHost,
    ContextProvider, ResultSource, StoreProvider, ResultValue, ConfigProvider, AdCache,
    IdProvider, SessionManager, ConsentStore, Network, ExperimentState, HttpClientProvider, FileStore,
    Analytics {

    private val appContext: Context = context.applicationContext ?: context
    private val contextRef: Lazy<Context> = lazyOf(appContext)
    private val coroutineDispatchers = CoroutineDispatchers()
    private val scope = CoroutineScope(SupervisorJob() + coroutineDispatchers.logicDispatcher.value)
    private val appInfoLazy = lazy { AppInfo(appContext) }
    private val currentDateTime = CurrentDateTime()
    private val directories = FileStorageImpl(appContext)
    private val localizationSettings = LocalizationSettings.forDevice()
    private val httpClient = HttpClient()
    private val assetChecker = AssetChecker(this)
    private val gsonSource = GsonProvider(this)
    private val serializer = RequestSerializer(ServiceRegistry.gson.value)
    private val urls = LocalizationUrlsImpl(this)
    private val adStorage by lazy { AdStorageImpl(sharedPreferences) }

    private val currentDuration = CurrentDuration()
    private val timeDiffer = TimeDiffer(currentDuration)
    private val databaseConfig = DatabaseConfig()
    private val serializerOfEvents = Serializer(ServiceRegistry.gson.value)
    private val appSettings = AppSettingsImpl(appContext)
    private val migrator by lazy { AnalyticsDatabaseMigrator(this) }
    private val sender by lazy { EventSender(httpClient, appKey) }
    private val eventsDatabase: AnalyticsDatabase by lazy {
        Room.databaseBuilder(appContext.getDatabasePath("${databaseConfig.eventsDatabaseName()}.db").path) { AnalyticsDatabase_Impl() }
            .setDriver(AndroidSQLiteDriver())
            .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
            .build()
    }

    // Each event is stored, then counted towards the next send, in the order it came.
    private val tracker = AnalyticsTrackerImpl { payload ->
        scope.launch {
            analyticsStorage.addEvent(payload)
            analyticsEventsHandler.handleEvents(SyncTrigger.NewEvent)
        }
    }
    internal val analyticsStorage by lazy { AnalyticsStorage(this) }
    internal val analyticsEventsHandler by lazy { AnalyticsEventsHandler(this) }
    val volumeController by lazy { VolumeController(appContext) }

    val storageMigrator = StorageMigrator(directories)
    val fileHelper = FileHelper()
    val jsonSerializer = JsonSerializer(ServiceRegistry.gson.value)
    val appLifecycleState = AppLifecycleState(this)
    val connectionMonitor by lazy { ConnectionMonitor(this) }
    val localizationManager by lazy { LocalizationManager(this) }
    val lastData by lazy { LastDataStorage(this) }

    init {
        network = lazy { NetworkHolder(connectionMonitor.connectionState) }
        preferences = lazy { appContext.getSharedPreferences("saykit", Context.MODE_PRIVATE) }
    }

    val sharedPreferences: SharedPreferences get() = preferences.value as SharedPreferences

    /** Starts the parts that run for the whole process, then the config and the texts. */
    fun start() {
        connectionMonitor
        UncaughtExceptionHooker().installHandler { e: Throwable ->
            tracker.track("sk_exception", extra = "[UncaughtException]", extra2 = e.message)
            CrashReporter.recordException(e)
        }
        scope.launch(coroutineDispatchers.main) {
            LifecycleObserverRegistrar(LifecycleObserver(appLifecycleState)).run()
        }
        scope.launch {
            // Events kept before the storage is ready are written once it is; sending starts then.
            attempt("analytics") { analyticsStorage.initialize() }
            analyticsEventsHandler
            startTrackers()
        }
        scope.launch {
            // Downloads first, then loads what was saved and runs with it; a failed step is
            // reported and the next one goes on with what is there.
            joinAll(
                launch { attempt("downloadConfig") { RemoteConfigStore.download(appKey, appInfo.version.name) } },
                launch { attempt("fetchLocalizations") { localizationManager.fetch() } },
            )
            attempt("loadConfig") { RemoteConfigStore.load() }
            attempt("loadLocalizations") { localizationManager.load() }
            attempt("activateConfig") { RemoteConfigStore.activate() }
            attempt("initializeLocalizations") { localizationManager.initialize() }
        }
        // Billing: on or off as the game's config says.
        scope.launch { attempt("billing") { billingComponent.start() } }
    }

    private fun startTrackers() {
        val receiver = VolumeReceiver(volumeController)
        val filter = IntentFilter("android.media.VOLUME_CHANGED_ACTION")
        if (Build.VERSION.SDK_INT >= 33) appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else appContext.registerReceiver(receiver, filter)
        volumeController.volumeFlow.tryEmit(volumeController.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
        scope.launch { VolumeMonitor(this@DiComponent, volumeController).run() }
        scope.launch(coroutineDispatchers.io) {
            MemoryTracker(MemoryTracker.Dependencies(MemoryInfo(appContext), tracker)).reportMemory()
            PlayerPrefsTracker(this@DiComponent).trackSize()
        }
    }

    private suspend fun attempt(step: String, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger.log("[DiComponent][$step]", e)
            tracker.track("sk_exception", extra = "[DiComponent][$step]", extra2 = e.message)
            CrashReporter.recordException(e)
        }
    }

    override fun getContextLazy(): Lazy<Context> = contextRef
    override fun getContext(): Context = appContext
    override fun getLogger(): Logger = LoggerImpl.shared
    override fun getDispatchers(): CoroutineDispatchers = coroutineDispatchers
    override fun getRepository(): DispatcherProvider = coroutineDispatchers
    override fun getAppScope(): CoroutineScope = scope
    override fun getAppInfo(): AppInfo = appInfoLazy.value
    override fun getCurrentDateTime(): CurrentDateTime = currentDateTime
    override fun getPreferences(): AdStorage = adStorage
    override fun getCrashReporter(): CrashReporter = CrashReporter
    override fun getSettings(): LocalizationSettings = localizationSettings
    override fun getStorage(): FileStorageImpl = directories
    override fun getRequestSerializer(): RequestSerializer = serializer
    override fun getLocalizationUrls(): LocalizationUrls = urls
    override fun getHttp(): HttpClient = httpClient
    override fun getEventTracker(): AnalyticsTracker = tracker
    override fun getAssets(): AssetChecker = assetChecker
    override fun getGsonProvider(): GsonSource = gsonSource
    override fun getGson(): Gson = ServiceRegistry.gson.value
    override fun getEventLogger(): AnalyticsTracker = tracker
    override fun getStore(): AnalyticsTracker = tracker
    override fun getResult(): ResultValue = this
    override fun getConfigProvider(): ConfigProvider = this
    override fun getAdCache(): AdCache = this
    override fun getIdProvider(): IdProvider = this
    override fun getSessionManager(): SessionManager = this
    override fun getConsentStore(): ConsentStore = this
    override fun getNetwork(): Network = this
    override fun getExperimentState(): ExperimentState = this
    override fun getHttpClient(): HttpClientProvider = this
    override fun getFiles(): FileStore = this
    override fun getAnalytics(): Analytics = this

    // Analytics
    override fun getSerializer(): Serializer = serializerOfEvents
    override fun getCurrentDuration(): CurrentDuration = currentDuration
    override fun getClock(): Clock = tracker
    override fun getConfig(): AnalyticsDatabaseMigrator = migrator
    override fun getDatabase(): AnalyticsDatabase = eventsDatabase
    override fun getDatabaseConfig(): DatabaseConfig = databaseConfig
    override fun getErrorReporter(): CrashReporterProvider = CrashReporter
    override fun getAnalyticsDatabase(): AnalyticsDatabase = eventsDatabase
    override fun getScope(): CoroutineScope = scope
    override fun getAdConfig(): RemoteConfig = RemoteConfigStore.config
    override fun getLoggerProvider(): Logger = LoggerImpl.shared
    override fun getNetworkComponent(): ConnectionMonitor = connectionMonitor
    override fun getEventRepository(): EventRepository = analyticsStorage
    override fun getEventSender(): EventSender = sender
    override fun getTimeDiffer(): TimeDiffer = timeDiffer
    override fun getCrashReporterProvider(): CrashReporter = CrashReporter
    override fun getAnalyticsTracker(): AnalyticsTracker = tracker
    override fun getAppSettings(): AppSettings = appSettings
    override fun getEventSink(): AnalyticsTracker = tracker
    override fun runBlock(context: CoroutineContext?, block: suspend () -> Unit) {
        scope.launch(context ?: EmptyCoroutineContext) { block() }
    }

    // Billing: its parts live in the billing component, made on first use.
    internal val billingComponent by lazy { BillingComponent(this, context as? Activity) }
    override fun getBillingParts(): BillingComponent = billingComponent
    override fun getBillingService(): GoogleBillingService = billingComponent.service
    override fun getConnectivity(): ConnectionMonitor = connectionMonitor
    override fun getReconfirmationHelper(): BillingReconfirmationHelper = billingComponent.helper
    override fun getPurchaseEvents(): PurchaseEventsImpl = billingComponent.alreadyOwnedEvents
    override fun getCoroutineDispatchers(): CoroutineDispatchers = coroutineDispatchers
    override fun getBilling(): BillingConnection = billingComponent.connection
    override fun getPurchaseConfirmer(): PurchaseConfirmer = billingComponent.confirmer
    override fun getPurchaseStore(): PurchaseStorage = billingComponent.purchaseStorage
}
