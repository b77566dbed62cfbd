package pellevan.saykit.core

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import pellevan.shared.common.AppInfo
import pellevan.shared.common.CurrentDateTime

/**
 * The container: it creates every part of the SDK once and hands each the views of itself that
 * the part's dependency interfaces name. The member-less dependency types are views of the
 * container itself.
 */
class DiComponent(context: Context, val appKey: String) : ServiceContainer(), SdkContext, ResultSource, StoreProvider, AnalyticsTracker, ResultValue,
    Clock, Settings, ConfigProvider, AdCache, IdProvider, SessionManager, ConsentStore, Network,
    ExperimentState, HttpClientProvider, FileStore, Analytics, AdStorage {

    private val appContext: Context = context.applicationContext ?: context
    private val contextRef: Lazy<Context> = lazyOf(appContext)
    private val coroutineDispatchers = CoroutineDispatchers()
    private val scope = CoroutineScope(SupervisorJob() + coroutineDispatchers.logicDispatcher.value)
    private val appInfoLazy = lazy { AppInfo(appContext) }
    private val currentDateTime = CurrentDateTime()

    val appLifecycleState = AppLifecycleState(this)

    val connectionMonitor by lazy { ConnectionMonitor(this) }

    init {
        network = lazy { NetworkHolder(connectionMonitor.connectionState) }
        preferences = lazy { appContext.getSharedPreferences("saykit", Context.MODE_PRIVATE) }
    }

    @Suppress("UNCHECKED_CAST")
    val sharedPreferences: SharedPreferences get() = preferences.value as SharedPreferences

    /** Starts the parts that run for the whole process: the connection watch and the lifecycle. */
    fun start() {
        connectionMonitor
        scope.launch(coroutineDispatchers.mainDispatcher.value) {
            LifecycleObserverRegistrar(LifecycleObserver(appLifecycleState)).run()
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
    override fun getPreferences(): AdStorage = this
    override fun getEventLogger(): AnalyticsTracker = this
    override fun getStore(): AnalyticsTracker = this
    override fun getResult(): ResultValue = this
    override fun getClock(): Clock = this
    override fun getSettings(): Settings = this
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
