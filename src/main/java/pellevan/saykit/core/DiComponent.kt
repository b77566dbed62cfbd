package pellevan.saykit.core

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import pellevan.saykit.a.AssetChecker
import pellevan.saykit.a.JsonSerializer
import pellevan.shared.common.AppInfo
import pellevan.shared.common.CurrentDateTime

/**
 * The container: it creates every part of the SDK once and hands each the views of itself that
 * the part's dependency interfaces name. The member-less dependency types are views of the
 * container itself.
 */
class DiComponent(context: Context, val appKey: String) : ServiceContainer(), SdkContext, SdkServices,
    ContextProvider, ResultSource, StoreProvider, ResultValue, Clock, ConfigProvider, AdCache,
    IdProvider, SessionManager, ConsentStore, Network, ExperimentState, HttpClientProvider, FileStore,
    Analytics {

    private val appContext: Context = context.applicationContext ?: context
    private val contextRef: Lazy<Context> = lazyOf(appContext)
    private val coroutineDispatchers = CoroutineDispatchers()
    private val scope = CoroutineScope(SupervisorJob() + coroutineDispatchers.logicDispatcher.value)
    private val appInfoLazy = lazy { AppInfo(appContext) }
    private val currentDateTime = CurrentDateTime()
    private val directories = AppDirectories(appContext)
    private val localizationSettings = LocalizationSettings.forDevice()
    private val httpClient = HttpClient()
    private val assetChecker = AssetChecker(this)
    private val gsonSource = GsonProvider(this)
    private val serializer = RequestSerializer(ServiceRegistry.gson.value)
    private val urls = LocalizationUrlsImpl(this)
    private val adStorage by lazy { AdStorageImpl(sharedPreferences) }

    // Events are logged until the analytics storage keeps them.
    private val tracker: AnalyticsTracker = AnalyticsTrackerImpl { LoggerImpl.shared.log("[Analytics] $it") }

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
        scope.launch(coroutineDispatchers.main) {
            LifecycleObserverRegistrar(LifecycleObserver(appLifecycleState)).run()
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
    override fun getStorage(): AppDirectories = directories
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
    override fun getClock(): Clock = this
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
}
