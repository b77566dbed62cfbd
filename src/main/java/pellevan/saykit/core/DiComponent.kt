/*
 * Builds and owns every SDK service for the process, wiring each through the view interfaces it
 * expects, mostly by passing the container itself. Shared objects such as the scope, tracker,
 * dispatchers and preferences exist once. Most heavier parts are lazy, so they are created on
 * first read. start() launches the Initializer on the supervisor scope. The initializer's steps
 * call back into private helpers such as watchActivities, startMonitors, startTrackers and
 * startFeatures. Once its post-init task runs, startLive releases the live parts and startAds
 * brings up MAX and the loaders. Each launched step is wrapped in attempt, so one failure is
 * reported without stopping the others.
 */
@file:Suppress("EXPOSED_FUNCTION_RETURN_TYPE")

package pellevan.saykit.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Build
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.driver.AndroidSQLiteDriver
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pellevan.saykit.SayKit
import pellevan.saykit.a.AssetChecker
import pellevan.saykit.a.JsonSerializer
import pellevan.saykit.a.MemoryInfo
import pellevan.saykit.a.MemoryTracker
import pellevan.saykit.a.collectFloorsFor
import pellevan.saykit.a.reportMemory
import pellevan.saykit.feature.analytics.database.AnalyticsDatabase
import pellevan.saykit.feature.analytics.database.AnalyticsDatabase_Impl
import pellevan.shared.common.AppInfo
import pellevan.shared.common.CurrentDateTime
import pellevan.shared.common.TimeDiffer
import pellevan.shared.platform.CurrentDuration
import pellevan.shared.util.asString

/**
 * The container: it creates every part of the SDK once and hands each the views of itself that
 * the part's dependency interfaces name. The member-less dependency types are views of the
 * container itself.
 */
class DiComponent(context: Context, val appKey: String) : ServiceContainer(), SdkContext, SdkServices, MigrationHost,
    ContextProvider, ResultSource, StoreProvider, ResultValue, ConfigProvider, AdCache,
    IdProvider, SessionManager, ConsentStore, Network, ExperimentState, HttpClientProvider, FileStore,
    Analytics, AdTracker, ExperimentSource, AdjustProvider, ConsentServices, CoreDependencies, SettingsProvider, PlatformProvider,
    LiveUpdatesSdk {

    /**
     * Falls back to the given context when applicationContext is null. Otherwise the application
     * context is kept, which lives as long as the process.
     */
    private val appContext: Context = context.applicationContext ?: context
    /**
     * An already resolved Lazy, so getContextLazy hands out the context without deferring
     * anything.
     */
    private val contextRef: Lazy<Context> = lazyOf(appContext)
    private val coroutineDispatchers = CoroutineDispatchers()
    /**
     * SupervisorJob keeps one launched step's failure from cancelling its siblings. Coroutines run
     * on the logic dispatcher unless a launch passes another, such as io or main.
     */
    private val scope = CoroutineScope(SupervisorJob() + coroutineDispatchers.logicDispatcher.value)
    /**
     * Built on first read, then shared by getAppInfo and by the attribution sender, which receives
     * the Lazy itself.
     */
    private val appInfoLazy = lazy { AppInfo(appContext) }
    private val currentDateTime = CurrentDateTime()
    private val directories = FileStorageImpl(appContext)
    private val localizationSettings = LocalizationSettings.forDevice()
    private val httpClient = HttpClient()
    /**
     * Eager fields are set in declaration order. An object handed this here must not read, while
     * it is being built, a field declared further down, such as sdkSettings, consentMediation or
     * activityTracker.
     */
    private val assetChecker = AssetChecker(this)
    private val gsonSource = GsonProvider(this)
    private val serializer = RequestSerializer(SdkGson.gson.value)
    private val urls = LocalizationUrlsImpl(this)
    /**
     * Lazy because preferences is only assigned in the init block below, which runs after this
     * line. The other holders of sharedPreferences are lazy for the same reason.
     */
    private val adStorage by lazy { AdStorageImpl(sharedPreferences) }

    private val currentDuration = CurrentDuration()
    private val timeDiffer = TimeDiffer(currentDuration)
    private val databaseConfig = DatabaseConfig()
    private val serializerOfEvents = Serializer(SdkGson.gson.value)
    private val appSettings = AppSettingsImpl(appContext)
    private val databaseMigrator by lazy { AnalyticsDatabaseMigrator(this) }
    private val sender by lazy { EventSender(httpClient, appKey) }
    /**
     * The file is named from eventsDatabaseName plus ".db" in the app's database directory.
     * TRUNCATE journal mode truncates the rollback journal after each transaction instead of
     * keeping a write-ahead log.
     */
    private val eventsDatabase: AnalyticsDatabase by lazy {
        Room.databaseBuilder(appContext.getDatabasePath("${databaseConfig.eventsDatabaseName()}.db").path) { AnalyticsDatabase_Impl() }
            .setDriver(AndroidSQLiteDriver())
            .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
            .build()
    }

    // Each event is logged, stored, then counted towards the next send, in the order it came.
    private val tracker = AnalyticsTrackerImpl { payload ->
        LoggerImpl.shared.log("[Analytics] $payload")
        // track returns without waiting, because storing and the send check run in a coroutine on
        // the scope. Within that coroutine addEvent finishes before handleEvents, so the new event
        // is already stored when the handler counts.
        scope.launch {
            analyticsStorage.addEvent(payload)
            analyticsEventsHandler.handleEvents(SyncTrigger.NewEvent)
        }
    }
    /**
     * The tracker's lambda and the analytics start step read these, so their lazies are created by
     * whichever of the two comes first.
     */
    internal val analyticsStorage by lazy { AnalyticsStorage(this) }
    internal val analyticsEventsHandler by lazy { AnalyticsEventsHandler(this) }
    val volumeController by lazy { VolumeController(appContext) }

    val storageMigrator = StorageMigrator(directories)
    val fileHelper = FileHelper()
    val jsonSerializer = JsonSerializer(SdkGson.gson.value)
    val appLifecycleState = AppLifecycleState(this)
    /**
     * Lazy, and created by whichever reads it first: the network holder, billing's getConnectivity
     * or getNetworkComponent.
     */
    val connectionMonitor by lazy { ConnectionMonitor(this) }
    val localizationManager by lazy { LocalizationManager(this) }
    /**
     * Shared by startMonitors, which saves the time of each foreground exit, and by the start's
     * session tracker and lastData step.
     */
    val lastData by lazy { LastDataStorage(this) }

    init {
        // Both fields are lazies owned by ServiceContainer. Assigning them here means neither the
        // connection monitor nor the preferences file is touched until something reads them.
        network = lazy { NetworkHolder(connectionMonitor.connectionState) }
        preferences = lazy { appContext.getSharedPreferences("saykit", Context.MODE_PRIVATE) }
    }

    /**
     * Reading this forces the preferences lazy, which opens the private "saykit" file on first
     * use.
     */
    val sharedPreferences: SharedPreferences get() = preferences.value as SharedPreferences

    /** Starts the parts that run for the whole process, then the config and the texts. */
    fun start(sessionId: String?) {
        // Ads: the session is counted and premium applied before anything can show.
        adsSession.start()
        premium.apply()
        // Init: the start sequence runs the steps it names in its own order; live and ads come
        // once it is done.
        PostInitTasks.add { scope.launch { attempt("startLive") { startLive() }; attempt("startAds") { startAds() } } }
        // Taken before anything is launched, so the initializer measures from this call, not from
        // when its coroutine first gets to run.
        val startTime = currentDuration.value
        // start and initialize run as separate coroutines, so neither waits for the other here,
        // and attempt keeps one failing step from affecting the rest.
        scope.launch { attempt("start") { initializer.start() } }
        scope.launch { attempt("initialize") { initializer.initialize(SayKit.localConfig, sessionId, startTime) } }
        // Billing: its storage is read; the start turns it on or off as the game's config says.
        scope.launch { attempt("billing") { billingComponent.start() } }
    }

    /**
     * Each foreground change is reported (sk_app_minimized, activity) from the first showing on;
     * leaving the foreground is this run's end, which the next start reports in sk_app_exit.
     */
    private fun startMonitors() {
        // UNDISPATCHED runs each collector up to its first suspension before launch returns, so
        // all three are subscribed by the time startMonitors returns.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { lifecycleTracker.run() }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { activityObserver.run(appForeground()) }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // dropWhile skips values until the first true, and from then on each false saves the
            // current time. For example, false, true, false, true, false saves twice and ignores
            // the leading false.
            appForeground().dropWhile { !it }.filter { !it }.collect { lastData.saveLastTime(currentDateTime.value) }
        }
    }

    private fun startTrackers() {
        val receiver = VolumeReceiver(volumeController)
        val filter = IntentFilter("android.media.VOLUME_CHANGED_ACTION")
        // The flag overload exists from API 33, where the receiver is registered as not exported.
        // Older versions take the plain overload.
        if (Build.VERSION.SDK_INT >= 33) appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else appContext.registerReceiver(receiver, filter)
        // Offers the current music stream volume to the flow, so a value is there before any
        // change broadcast arrives.
        volumeController.volumeFlow.tryEmit(volumeController.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
        scope.launch { VolumeMonitor(this@DiComponent, volumeController).run() }
    }

    private fun startMemoryTrackers() {
        // Both reports run one after the other in a single coroutine on the io dispatcher.
        scope.launch(coroutineDispatchers.io) {
            MemoryTracker(MemoryTracker.Dependencies(MemoryInfo(appContext), tracker)).reportMemory()
            PlayerPrefsTracker(this@DiComponent).trackSize()
        }
    }

    /**
     * Runs one start step and contains its failure. Any throwable other than cancellation is
     * logged, sent as sk_exception and recorded in Crashlytics, then swallowed so the launching
     * coroutine ends normally. For example, a failing billing start is tagged
     * "[DiComponent][billing]" with the exception's message.
     */
    private suspend fun attempt(step: String, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope still stops the step, instead of being
            // reported as a failure.
            throw e
        } catch (e: Throwable) {
            logger.log("[DiComponent][$step]", e)
            tracker.track("sk_exception", extra = "[DiComponent][$step]", extra2 = e.message)
            CrashReporter.recordException(e)
        }
    }

    /**
     * Many getters below hand out one object under several names, one for each view interface that
     * asks for it. Changing what one getter returns does not change its siblings.
     */
    override fun getContextLazy(): Lazy<Context> = contextRef
    override fun getContext(): Context = appContext
    override fun getLogger(): Logger = LoggerImpl.shared
    override fun getDispatchers(): CoroutineDispatchers = coroutineDispatchers
    override fun getDispatcherProvider(): DispatcherProvider = coroutineDispatchers
    override fun getAppScope(): CoroutineScope = scope
    override fun getAppInfo(): AppInfo = appInfoLazy.value
    override fun getCurrentDateTime(): CurrentDateTime = currentDateTime
    override fun getPreferences(): AdStorage = adStorage
    /**
     * The companion object is the reporter, so every getter typed CrashReporter returns the same
     * process-wide instance.
     */
    override fun getCrashReporter(): CrashReporter = CrashReporter
    override fun getSettings(): SdkSettingsImpl = sdkSettings
    override fun getStorage(): FileStorageImpl = directories
    override fun getRequestSerializer(): RequestSerializer = serializer
    override fun getLocalizationUrls(): LocalizationUrls = urls
    override fun getHttp(): HttpClient = httpClient
    override fun getEventTracker(): AnalyticsTracker = tracker
    override fun getAssets(): AssetChecker = assetChecker
    override fun getGsonProvider(): GsonSource = gsonSource
    override fun getGson(): Gson = SdkGson.gson.value
    override fun getEventLogger(): AnalyticsTracker = tracker
    override fun getStore(): AnalyticsTracker = tracker
    override fun getResult(): ResultValue = this
    override fun getConfigProvider(): ConfigProvider = this
    override fun getAdCache(): AdCache = this
    override fun getIdProvider(): IdProvider = this
    override fun getSessionManager(): SessionManager = this
    override fun getConsentStore(): ConsentStoreImpl = consentAnswers
    override fun getNetwork(): Network = this
    override fun getExperimentState(): ExperimentState = this
    override fun getHttpClient(): HttpClientProvider = this
    override fun getFiles(): FileStore = this
    override fun getAnalytics(): Analytics = this

    // Analytics
    override fun getSerializer(): Serializer = serializerOfEvents
    override fun getCurrentDuration(): CurrentDuration = currentDuration
    override fun getClock(): Clock = tracker
    override fun getMigrator(): AnalyticsDatabaseMigrator = databaseMigrator
    /**
     * Both database getters return the same lazily built Room database, which the first call
     * creates.
     */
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
    /**
     * A null context adds nothing, so the block runs on the logic dispatcher. Unlike the start
     * steps, it is not wrapped in attempt.
     */
    override fun runBlock(context: CoroutineContext?, block: suspend () -> Unit) {
        scope.launch(context ?: EmptyCoroutineContext) { block() }
    }

    // Ads
    private val activityTracker = ActivityTracker(context as? Activity)
    private val countryCode = CountryCode()
    private val apsBidder = ApsBidder()
    private val firebaseServices = FirebaseServices(appContext)
    private val localConfigProvider = RemoteConfigProviderImpl()
    private val adSettingsProvider = AdSettingsProvider()
    private val offerwallState = OfferwallState()
    private val adStateHolder = AdStateHolder()
    private val fbRevenueReporter = FbRevenueReporter()
    private val impressionReporter = ImpressionReporter(LoggerImpl.shared)
    private val reportSettings = SettingsImpl()
    private val checksumProvider = ChecksumProviderImpl()
    private val uptimeTracker = UptimeTrackerImpl(currentDuration)
    private val deviceIdProvider by lazy { DeviceIdProviderImpl(sharedPreferences) }
    private val lowMemoryCounter by lazy { LowMemoryCounter(appContext) }
    private val reportKeys by lazy { DefaultReportKeyBuilder(this) }
    private val noFillTracker by lazy { AdBannerNoFillTracker(this) }
    private val lostTracker by lazy { InterstitialLostTracker(this) }
    @Suppress("UNCHECKED_CAST")
    private val watchTimer by lazy { AdWatchTimer(this, appLifecycleState.isForeground as StateFlow<Boolean?>) }
    /**
     * Lazy, but start() reads it first thing, which also opens the preferences file.
     */
    val adsSession by lazy { AdSession(sharedPreferences, currentDuration) }
    val premium by lazy { PremiumState(sharedPreferences) }
    val mediation by lazy { AppLovinMediation(this) }
    val amazonAdLoader by lazy { AmazonAdLoader(this) }
    val adManagerImpl by lazy { AdManagerImpl(this) }
    val banner by lazy { BannerController(this) }
    val interstitials by lazy { InterstitialLoader(this) }
    val rewardedAdLoader by lazy { RewardedAdLoader(this) }
    val interstitialPostBidding by lazy { InterstitialPostBiddingLoader(this) }
    val interstitialPreBidding by lazy { InterstitialPreBiddingLoader(this) }
    val interstitialLite by lazy { InterstitialAdLoader(this) }
    private val rewardedPostBidding by lazy { RewardedPostBiddingLoader(this) }
    private val rewardedPreBidding by lazy { RewardedPreBiddingLoader(this) }
    val fullscreenAds by lazy { AdManagerFullscreen(this) }
    /**
     * Built from the interstitial loader, so its first read also creates that loader.
     */
    private val waterfallLoader by lazy { WaterfallLoader(interstitials, scope, LoggerImpl.shared) }

    /** Starts MAX from the config, then the ad loaders with their event handlers. */
    private suspend fun startAds() {
        mediation.initialize()
        // If sdkState is still null after initialize, startAds ends here: no handler collects,
        // isInitialized stays false and no loader is started.
        if (mediation.sdkState.value == null) return
        val interstitialHandler = InterstitialEventHandler(fullscreenAds)
        val rewardedHandler = RewardedEventHandler(fullscreenAds)
        // Both collectors subscribe undispatched, before any loader is started below, so events
        // from the first loads reach the handlers.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { interstitials.reloadEvents.collect { interstitialHandler.handle(it) } }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { rewardedAdLoader.adEvents.collect { rewardedHandler.handle(it) } }
        // Set only once both handlers are collecting, and only on the path where MAX has a state.
        adManagerImpl.isInitialized.value = true
        scope.launch { attempt("startInterstitials") { StartInterstitialsLambda(mediation).run() } }
        scope.launch {
            attempt("startRewarded") {
                // initIfNeeded gets the Amazon slot, the ad unit ids and the post- and pre-bidding
                // ids read from mediation. The floors collection comes after it.
                mediation.run { rewardedAdLoader.initIfNeeded(amazonRewardedSlotId, rewardedAdUnitIds, rewardedPostId, rewardedPreId) }
                collectFloorsFor(rewardedAdLoader)
            }
        }
        // filterNotNull skips null states, and each post-bid state is handed to the interstitial
        // loader's collector.
        scope.launch { liveUpdatesManager.getPostBidState().filterNotNull().collect(StateCollector(interstitials)) }
        // Waterfall reporting is collected only when the config flag passes isOne, and then only
        // for loaded-ad events.
        if (RemoteConfigStore.config.ads_settings.track_waterfall.isOne()) {
            scope.launch { interstitials.reloadEvents.filterIsInstance<AdLoadedEvent>().collect(LoadedAdInfoCollector(InterstitialWaterfallCollector(mediation))) }
        }
    }

    /**
     * Every live-updates view is the one LiveUpdatesManager, which is created when any of these
     * getters is first read.
     */
    override fun getFloorsProvider(): LiveUpdatesSource = liveUpdatesManager
    override fun getNativeUpdatesSource(): LiveUpdatesSource = liveUpdatesManager
    override fun getEvents(): LiveUpdatesSource = liveUpdatesManager
    override fun getLiveUpdates(): LiveUpdatesSource = liveUpdatesManager
    override fun analytics(): AnalyticsTracker = tracker
    override fun getLogProvider(): Logger = LoggerImpl.shared
    override fun logger(): Logger = LoggerImpl.shared
    override fun getBidder(): Any = apsBidder
    /**
     * All four mediation getters return the same AppLovinMediation that startAds initializes.
     */
    override fun getAdSettings(): AppLovinMediation = mediation
    override fun getAdsSettings(): AppLovinMediation = mediation
    override fun getAppLovinSdkProvider(): AppLovinMediation = mediation
    override fun getAppLovinMediation(): AppLovinMediation = mediation
    override fun getAmazonAds(): AmazonAdLoader = amazonAdLoader
    override fun getAmazon(): AmazonAdLoader = amazonAdLoader
    override fun amazonAds(): AmazonAdLoader = amazonAdLoader
    /**
     * Both activity getters return the tracker itself, which follows the game's activity once
     * watchActivities has registered it.
     */
    override fun getActivity(): ActivityTracker = activityTracker
    override fun getActivityProvider(): ActivityTracker = activityTracker
    /**
     * All three report-key getters return one DefaultReportKeyBuilder, built on first read.
     */
    override fun getPlacementResolver(): DefaultReportKeyBuilder = reportKeys
    override fun getAdApi(): DefaultReportKeyBuilder = reportKeys
    override fun getReportKeyBuilder(): DefaultReportKeyBuilder = reportKeys
    override fun getStatusTracker(): Any = noFillTracker
    override fun getInterstitialAds(): InterstitialLoader = interstitials
    override fun interstitialAds(): InterstitialLoader = interstitials
    override fun getRewardedAds(): RewardedAdLoader = rewardedAdLoader
    override fun getRewardedLoader(): RewardedAdLoader = rewardedAdLoader
    override fun rewardedAds(): RewardedAdLoader = rewardedAdLoader
    override fun bannerAds(): BannerController = banner
    override fun getBannerController(): BannerController = banner
    override fun getPostBiddingLoader(): InterstitialPostBiddingLoader = interstitialPostBidding
    override fun getPreBiddingLoader(): InterstitialPreBiddingLoader = interstitialPreBidding
    override fun getAdEvents(): AdEvents = interstitialPreBidding
    override fun getLiteLoader(): InterstitialAdLoader = interstitialLite
    override fun getRewardedPostBiddingLoader(): PostBiddingLoader = rewardedPostBidding
    override fun getRewardedAdStore(): PostBiddingLoader = rewardedPostBidding
    override fun getRewardedPreBiddingLoader(): AdController = rewardedPreBidding
    override fun getRewardedPreBidStore(): AdController = rewardedPreBidding
    override fun getConfig(): RemoteConfigStore = RemoteConfigStore
    override fun configProvider(): RemoteConfigStore = RemoteConfigStore
    override fun jsonSerializer(): pellevan.saykit.a.JsonSerializer = jsonSerializer
    override fun crashReporter(): CrashReporter = CrashReporter
    override fun userInfo(): DeviceIdProviderImpl = deviceIdProvider
    override fun scope(): CoroutineScope = scope
    override fun getCountryCode(): CountryCode = countryCode
    override fun settings(): Any = reportSettings
    override fun checksumProvider(): Any = checksumProvider
    override fun uptimeTracker(): Any = uptimeTracker
    override fun deviceIdProvider(): Any = deviceIdProvider
    override fun getAdManager(): AdManager = adManagerImpl
    override fun getAdStorage(): AdStorage = adStorage
    override fun getAdTracker(): AdTracker = this
    override fun getExperiments(): ExperimentSource = this
    override fun getSessionTracker(): AdWatchTimer = watchTimer
    override fun getAdWatchTimer(): AdWatchTimer = watchTimer
    /**
     * The session getters share the AdSession that start() reads first.
     */
    override fun getSessionState(): AdSession = adsSession
    override fun getSessionHolder(): AdSession = adsSession
    override fun getMemoryWarningCounter(): LowMemoryCounter = lowMemoryCounter
    override fun getRewardedStateHolder(): AdStateHolder = adStateHolder
    override fun getAdStateStore(): AdStateHolder = adStateHolder
    override fun getRevenueReporter(): RevenueReporter = fbRevenueReporter
    override fun getImpressionReporter(): ImpressionReporter = impressionReporter
    override fun getInterstitialLostTracker(): InterstitialLostTracker = lostTracker
    override fun getFirebase(): FirebaseServices = firebaseServices
    override fun getLocalConfig(): RemoteConfigProviderImpl = localConfigProvider
    override fun getRemoteConfigProvider(): RemoteConfigProviderImpl = localConfigProvider
    override fun getAdSettingsProvider(): AdSettingsProvider = adSettingsProvider
    override fun getOfferwallState(): OfferwallState = offerwallState
    /**
     * getSdkState returns the offerwall state object, the same one that getOfferwallState returns.
     */
    override fun getSdkState(): SdkState = offerwallState
    override fun getInterstitialWaterfall(): WaterfallLoader = waterfallLoader

    // Features: attribution, deep links, consent, app update popup, notifications, push, support
    // page and offerwall.
    private val deviceInfoImpl by lazy { DeviceInfoImpl(sharedPreferences) }
    private val stateStore = StateStoreImpl(this)
    /**
     * Built from appKey, the package name and the device's localization settings. getSettings,
     * appKeyInfo, appConfig and sdkSettings all return it.
     */
    private val sdkSettings = SdkSettingsImpl(appKey, appContext.packageName, localizationSettings)
    val deepLinkHandler by lazy { DeepLinkHandler(this) }
    private val deepLinkIntake by lazy { DeepLinkIntake(deepLinkHandler) }
    val adjustInitializerLazy = lazy { AdjustInitializer(this) }
    val messagingLazy = lazy { MessagingImpl() }
    /**
     * lazyOf wraps the finished container, so reading it builds nothing.
     */
    val coreDepsLazy: Lazy<CoreDependencies> = lazyOf(this)
    val attributionPrefs by lazy { AttributionPrefs(appContext, sharedPreferences) }
    /**
     * Takes the AppInfo Lazy itself, so AppInfo is built only when the sender first reads it.
     */
    val attributionSender by lazy { AttributionSender(appKey, appInfoLazy, deviceInfoImpl) }
    val httpSource = HttpSource(httpClient)
    val assetFileReader = AssetFileReader(RunningSdk, assetChecker)
    internal val appUpdateManager by lazy { AppUpdateManager(this) }
    private val appUpdateDialog = AppUpdateDialog(activityTracker)
    private val storeLinkFactory = StoreLinkFactory(this)
    private val storeOpener = StoreOpener(this)
    private val linkOpener = LinkOpenerImpl(appContext)
    private val browserOpener = BrowserOpenerImpl(appContext)
    val consentManager by lazy { ConsentManager(this) }
    /**
     * Lazy because it reads sharedPreferences. ConsentManager reaches it through getConsentStore.
     */
    private val consentAnswers by lazy { ConsentStoreImpl(sharedPreferences) }
    /**
     * Eager and built with this. It reads services only when setConsent runs.
     */
    private val consentMediation = ConsentMediationImpl(this)
    internal val offerwallManager by lazy { OfferwallManager(this) }
    private val offerwallImpl by lazy {
        // The reward callback goes through the offerwallManager lazy, so the manager exists by the
        // time a reward is passed on, even if startFeatures has not run.
        OfferwallImpl(httpClient, appKey, deviceInfoImpl, logger) { offerwallManager.callRewardReceivedCallback(it) }
    }
    /**
     * Kept as a Lazy, which getSupportRouterLazy hands out whole and createSupportPageViewModel
     * forces.
     */
    private val supportRouter = lazy { SupportRouter(appContext, SupportPageUrlFactory(this), logger) }

    /** The game's activity is followed from the start; the links it is opened with go to the handler. */
    private fun watchActivities() {
        // Set before the callbacks are registered, so the first resume they see already reaches
        // the intake.
        activityTracker.onResumed = { deepLinkIntake.onActivity(it) }
        (appContext as Application).registerActivityLifecycleCallbacks(activityTracker)
        // An activity known at construction has already resumed, so its intent is passed once on
        // the main thread. The intake's seen set keeps that activity's next resume from counting
        // the same intent again.
        activityTracker.activity?.let { activity -> scope.launch(coroutineDispatchers.main) { deepLinkIntake.onActivity(activity) } }
    }

    /** Once the config runs: attribution, the offerwall and the notification request. */
    private fun startFeatures() {
        // Each feature runs in its own coroutine under attempt, so a failing attribution run does
        // not stop the offerwall or the notification request.
        scope.launch { attempt("attribution") { AttributionManager.runAttribution() } }
        scope.launch { attempt("offerwall") { offerwallManager.initOfferwall() } }
        scope.launch { attempt("notificationRequest") { NotificationRequestCheck().run() } }
    }

    override fun getDeeplinkRouter(): DeepLinkSource = deepLinkHandler
    override fun getDeepLinkSource(): DeepLinkSource = deepLinkHandler
    override fun getDeviceInfo(): DeviceInfo = deviceInfoImpl
    override fun getStateStore(): StateStore = stateStore
    override fun getAppUpdateDialog(): AppUpdateDialog = appUpdateDialog
    override fun getLocalization(): LocalizationSource = localizationManager
    override fun getStoreLinkFactory(): StoreLinkFactory = storeLinkFactory
    override fun getStoreOpener(): StoreOpener = storeOpener
    override fun getLinkOpener(): LinkOpener = linkOpener
    override fun getBrowserOpener(): BrowserOpener = browserOpener
    override fun getConsentMediation(): ConsentMediationImpl = consentMediation
    override fun getOfferwall(): Offerwall = offerwallImpl
    override fun getSettingsProvider(): SettingsProvider = this
    override fun getPlatformProvider(): PlatformProvider = this
    /**
     * Builds a new view model on each call and forces the support router lazy.
     */
    override fun createSupportPageViewModel(activity: Activity): SupportPageViewModel =
        SupportPageViewModel.create(activity, SupportPageActions(this, supportRouter.value))
    override fun getSupportRouterLazy(): Lazy<SupportRouter> = supportRouter

    // Live
    private val initialized = CompletableDeferred<Unit>()
    private val liveTimer by lazy { LiveUpdatesTimerImpl(this) }
    private val liveUpdatesRepository by lazy { LiveUpdatesRepository(this) }
    private val liveClient by lazy { LiveUpdatesClient(liveUpdatesRepository) }
    private val httpRouter = HttpRouterImpl(httpClient)
    private val pingClient = PingClient(httpClient)
    private val deviceNameInfo = DeviceName()
    private val advertisingInfo = AdvertisingId()
    private val vendorInfo by lazy { VendorIds(deviceIdProvider) }
    private val sdkVersionInfo = SdkVersion()
    /**
     * A getter, so each read returns whatever SayKit holds at that moment.
     */
    val experimentDeviceIdStore: ExperimentDeviceIdStore get() = SayKit.experimentDeviceId
    val liveUpdatesManager by lazy { LiveUpdatesManager(this) }
    internal val liveRequestsManager by lazy { LiveRequestsManager(this) }

    /** Lets the live parts go on; the config's ad settings were applied by the start's config load (MaxAdsConfiguratorImpl). */
    private fun startLive() {
        // complete returns false once the deferred is already completed, so a second startLive
        // changes nothing. Every coroutine awaiting initialization() resumes on the first call.
        initialized.complete(Unit)
    }

    /**
     * Returns a new, already resolved Lazy on each call, each wrapping the one shared logger.
     */
    override fun getLazyLogger(): Lazy<Logger> = lazyOf(LoggerImpl.shared)
    override fun getLazyScope(): Lazy<CoroutineScope> = lazyOf(scope)
    override fun timer(): LiveUpdatesTimer = liveTimer
    override fun liveUpdatesClient(): LiveUpdatesClient = liveClient
    @Suppress("UNCHECKED_CAST")
    override fun appForeground(): StateFlow<Boolean> = appLifecycleState.isForeground as StateFlow<Boolean>
    override fun crashlytics(): FirebaseCrashlytics = CrashReporter.crashlytics
    override fun serializer(): GsonSource = gsonSource
    override fun getFileStorage(): FileStorageImpl = directories
    /**
     * Completes only in startLive, which the start's post-init task runs before startAds.
     */
    override fun initialization(): Deferred<Unit> = initialized
    /**
     * Returns a new params object on each call, built over the container.
     */
    override fun liveUpdatesParams(): LiveUpdatesParams = LiveUpdatesParams(this)
    override fun dispatchers(): CoroutineDispatchers = coroutineDispatchers
    override fun network(): PingClient = pingClient
    override fun liveUpdatesManager(): LiveUpdatesSource = liveUpdatesManager
    /**
     * The deep-link view of settings is the same SdkSettingsImpl that getSettings returns.
     */
    override fun appKeyInfo(): DeepLinkSettings = sdkSettings
    override fun advertisingInfo(): AdvertisingId = advertisingInfo
    override fun vendorInfo(): VendorIds = vendorInfo
    override fun installInfo(): AppStarts = AppStarts
    override fun processTimer(): UptimeTrackerImpl = uptimeTracker
    override fun sdkInfo(): SdkVersion = sdkVersionInfo
    override fun remoteConfig(): RemoteConfigStore = RemoteConfigStore
    override fun experimentInfo(): ExperimentDeviceIdStore = experimentDeviceIdStore
    override fun getAnalyticsEvents(): AnalyticsTracker = tracker
    override fun analyticsTracker(): AnalyticsTracker = tracker
    override fun crashReporterProvider(): CrashReporter = CrashReporter
    override fun sdkSettings(): Any = sdkSettings
    override fun deviceName(): Any = deviceNameInfo
    override fun advertisingId(): Any = advertisingInfo
    override fun vendorIds(): Any = vendorInfo
    override fun sdkVersion(): Any = sdkVersionInfo
    override fun experimentDeviceId(): Any = experimentDeviceIdStore
    override fun dispatcherProvider(): Any = coroutineDispatchers
    override fun httpRouter(): HttpRouterImpl = httpRouter

    // Billing: its parts live in the billing component, made on first use.
    internal val billingComponent by lazy { BillingComponent(this, context as? Activity) }
    /**
     * Each billing getter forces billingComponent, so reading any one builds the whole component.
     * It is built with the activity the container was constructed from, or null.
     */
    override fun getBillingParts(): BillingComponent = billingComponent
    override fun getBillingService(): GoogleBillingService = billingComponent.service
    override fun getConnectivity(): ConnectionMonitor = connectionMonitor
    override fun getReconfirmationHelper(): BillingReconfirmationHelper = billingComponent.helper
    override fun getPurchaseEvents(): PurchaseEventsImpl = billingComponent.alreadyOwnedEvents
    override fun getCoroutineDispatchers(): CoroutineDispatchers = coroutineDispatchers
    override fun getBilling(): BillingConnection = billingComponent.connection
    override fun getPurchaseConfirmer(): PurchaseConfirmer = billingComponent.confirmer
    override fun getPurchaseStore(): PurchaseStorage = billingComponent.purchaseStorage

    // Init
    private val anr by lazy { AnrService(tracker) }
    /**
     * Read while the container is being built, so the init timer measures from construction, which
     * is earlier than the start time that start() takes.
     */
    private val containerStart = currentDuration.value
    internal val initServices: InitServices by lazy { InitServices() }
    private val initializer by lazy {
        // The state callback is read from SayKit when the initializer is first used. Assigning
        // SayKit's callback after that does not reach this instance.
        Initializer(initServices).also { it.stateCallback = SayKit.initStateCallback }
    }

    /** The start's view of the container. */
    internal inner class InitServices : InitializerContext, SdkContext by this@DiComponent {
        val facebookInitializer by lazy { FacebookInitializer(appContext) }
        /**
         * Wraps watchActivities as a step, so activity and link tracking begin when the start
         * sequence reaches it, not at construction.
         */
        override val activityTracker = StartStep { watchActivities() }
        override val crashTracker = CrashTracker(tracker)
        override val platformInitializer = object : InitStep {
            override suspend fun initialize() {
                // Registration runs on the main dispatcher, and the start step suspends until it
                // is done.
                withContext(coroutineDispatchers.main) { LifecycleObserverRegistrar(LifecycleObserver(appLifecycleState)).run() }
            }
        }
        override val facebookEventLogger: AppEventsLogger by lazy { AppEventsLogger.newLogger(appContext) }
        override val facebookTracker = FbPurchaseLogger
        override val deviceIdProvider get() = this@DiComponent.deviceIdProvider
        override val sdkVersion get() = sdkVersionInfo
        override val analyticsInitializer = object : InitStep {
            // Events kept before the storage is ready are written once it is; sending starts then.
            override suspend fun initialize() {
                analyticsStorage.initialize()
                // This line only forces the lazy, so the events handler is created after the
                // storage is initialized.
                analyticsEventsHandler
            }
        }
        override val startupTracker = StartStep { startMemoryTrackers() }
        override val appSessionTracker by lazy { AppSessionTrackerImpl(lastData) }
        override val initTimer by lazy { InitTimerImpl(this@DiComponent, containerStart) }
        override val configHolder = SayKitConfigHolder
        override val localizationManager get() = this@DiComponent.localizationManager
        override val webViewTracker by lazy { WebViewTrackerImpl(this@DiComponent) }
        override val appUpdateManager get() = this@DiComponent.appUpdateManager
        override val consentManager get() = this@DiComponent.consentManager
        /**
         * Both consent names return the same ConsentManager, which is created on first read.
         */
        override val gdprManager get() = this@DiComponent.consentManager
        override val languageTracker by lazy { LanguageTrackerImpl(this) }
        override val notificationTracker by lazy { NotificationTrackerImpl(this, this@DiComponent.activityTracker) }
        override val appState by lazy { AppState(adsSession) }
        override val analyticsSession = StartStep { analyticsEventsHandler.startTimer() }
        /**
         * The steps below that only log keep every step the start sequence names present, so the
         * sequence runs unchanged.
         */
        override val retentionTracker = StartStep { logger.log("[Init][retentionTracker] none in this program") }
        override val reportScheduler = StartStep { logger.log("[Init][reportScheduler] none in this program") }
        override val eventsMinimizer = StartStep { logger.log("[Init][eventsMinimizer] none in this program") }
        override val soundManager = StartStep { startTrackers() }
        override val backgroundMonitors = StartStep { startMonitors() }
        override val featureManager = StartStep { startFeatures() }
        override val devicePowerManager = StartStep { logger.log("[Init][devicePowerManager] none in this program") }
        override val playStoreTracker by lazy { PlayStoreTrackerImpl(this) }
        override val appExitTracker by lazy { AppExitTrackerImpl(this) }
        override val billingManager get() = billingComponent.manager
        override val eventsSender = object : EventsSender {
            // Sends with the AppStart trigger, unlike the NewEvent trigger that each tracked event
            // uses.
            override suspend fun flush() = analyticsEventsHandler.handleEvents(SyncTrigger.AppStart)
        }
        override val eventStorage get() = analyticsStorage
        override val appConfig get() = sdkSettings
        /**
         * Lazy, and reading it also creates the live updates manager.
         */
        override val maxAdsConfigurator by lazy { MaxAdsConfiguratorImpl(liveUpdatesManager) }
        override val localeProvider = LocaleProvider(appContext)
        override val installerInfo = InstallerInfo(appContext)
        override val exitReasonProvider = ExitReasonProvider(appContext)
        override val lastData get() = this@DiComponent.lastData
        override val anrService get() = anr
        override val jsonManager = JsonManager(appContext)

        // A failed job is logged; the step that waits for it reports it.
        override fun launchJob(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
            scope.launch(context + CoroutineExceptionHandler { _, e -> logger.log("[Initializer][launchJob]", e) }, block = block)
    }

    // The app's foreground state, reported by the lifecycle tracker.
    private val appDependencies = object : AppDependencies {
        override fun getLogger(): Logger = LoggerImpl.shared
        override fun getEventTracker(): AnalyticsTracker = tracker
        // Foreground state is read and written through appLifecycleState, the same object whose
        // flow appForeground exposes.
        override fun getSessionState(): SessionState = appLifecycleState
        override fun getScope(): CoroutineScope = scope
        // this@DiComponent is needed here, because a plain this would be the anonymous object.
        override fun getConfigProvider(): ConfigProvider = this@DiComponent
    }
    /**
     * Lazy, and startMonitors runs it undispatched.
     */
    val lifecycleTracker by lazy { LifecycleTracker(appDependencies) }
    /**
     * The lambda returns the tracker on each call, so the reporter gets it when reporting, not
     * when it is built.
     */
    val activityReporter = ActivityReporter { tracker }
    // The activity shown is the game's while it is in front, else the full-screen ad's if one shows.
    val activityObserver by lazy {
        // Both dependencies are typed Any. The full-screen manager is the lazy fullscreenAds,
        // created when the observer first asks for it.
        ActivityObserver(object : ActivityObserver.Dependencies {
            override fun getActivityReporter(): Any = activityReporter
            override fun getFullscreenAdManager(): Any = fullscreenAds
        })
    }
}
