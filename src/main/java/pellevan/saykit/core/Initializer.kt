/*
 * Runs the SDK's two-phase startup and reports progress through a series of init states. start()
 * sets up logging, crash keys, analytics and platform services, then downloads the remote config
 * and fetches localizations in two concurrent jobs. initialize() waits for start(), loads what
 * those jobs fetched, and walks through the consent, GDPR and Done stages. It then starts the
 * tracking, billing and monitoring services. Two tri-state flags let each phase run only once and
 * let initialize() wait on start(), and two deferreds pass each fetch result on to its matching
 * load step.
 */
package pellevan.saykit.core

import android.content.pm.PackageInfo
import androidx.webkit.WebViewCompat
import com.applovin.sdk.AppLovinPrivacySettings
import com.facebook.FacebookSdk
import com.google.gson.JsonObject
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.withContext
import pellevan.saykit.SayKitConfig
import pellevan.saykit.SayKitInitState
import pellevan.saykit.SayKitInitStateChangedCallback
import pellevan.saypromo.SayPromo
import pellevan.shared.util.asString
import pellevan.shared.util.orEmpty
import pellevan.shared.util.trimOrNullIfBlank

/**
 * Delegates InitializerContext to context, so unqualified members such as eventTracker,
 * dispatchers and launchJob resolve through it.
 */
internal class Initializer(
    private val context: InitializerContext
) : InitializerContext by context {

    /**
     * prepareCore returns either start()'s result or the COROUTINE_SUSPENDED marker when start()
     * suspends, so its caller must handle both outcomes.
     */
    companion object {
        /**
         * Used as the prefix in the log, event and crash strings written by the loader methods.
         */
        private const val TAG = "Initializer"

        /** Runs start() in the given frame; ResumeContinuation re-enters it here. */
        @JvmStatic
        fun prepareCore(initializer: Initializer, continuation: Continuation<Any?>): Any? =
            (suspend { initializer.start() }).startCoroutineUninterceptedOrReturn(continuation)
    }

    /**
     * null means start() was never entered, false means it is running, and true means it reached
     * its end; initialize() waits on these transitions.
     */
    val startedFlag = MutableStateFlow<Boolean?>(null)
    /**
     * Same tri-state as startedFlag, for initialize(); compareAndSet(null, false) lets only the
     * first caller proceed.
     */
    val initializedFlag = MutableStateFlow<Boolean?>(null)
    /**
     * Completed by reportNativeVersion after the remote config download, or completed
     * exceptionally if it fails, so the await in loadRemoteConfig either proceeds or throws into
     * its catch.
     */
    var startDeferred: CompletableDeferred<Unit>? = null
    /**
     * Completed by fetchRemoteLocalizations, normally or exceptionally, and awaited by
     * loadRemoteLocalizations.
     */
    var initDeferred: CompletableDeferred<Unit>? = null
    /**
     * Called only through notifyStateChanged, on the main dispatcher; when it is null, state
     * changes are not reported.
     */
    var stateCallback: SayKitInitStateChangedCallback? = null
    /**
     * Moves Platform, RemoteConfig, Consent, Idfa, Gdpr, Done across the two phases.
     */
    var state: SayKitInitState = SayKitInitState.None

    suspend fun start() {
        // Repeated or concurrent calls return at once and do not wait for the running call to
        // finish.
        if (!startedFlag.compareAndSet(null, false)) {
            return
        }

        // The deferreds are created after the flag leaves null, and the flag never returns to
        // null, so they are assigned at most once.
        startDeferred = CompletableDeferred()
        initDeferred = CompletableDeferred()

        state = SayKitInitState.Platform

        // Debug logging is on when the stored int is nonzero, and logger output needs both
        // loggingAllowed and debugEnabled.
        Logger.debugEnabled = Prefs.getInt(Logger.debugKey) != 0
        ServiceLocator.logger.enabled = Logger.loggingAllowed && Logger.debugEnabled

        eventTracker.track("sk_start")

        activityTracker.start()

        notifyStateChanged(state)

        crashTracker.prepare()
        platformInitializer.initialize()

        launchJob(dispatchers.main) {
        }

        // Creates these components before the rest of the start sequence uses them.
        facebookEventLogger
        facebookTracker

        // These keys are set before analytics and platform services start, so crash reports from
        // the later steps carry the device id and both SDK versions.
        crashReporter.crashlytics.setCustomKey("device", deviceIdProvider.deviceId)
        crashReporter.crashlytics.setCustomKey("start_time", currentDateTime.value)
        crashReporter.crashlytics.setCustomKey("saykit_version", sdkVersion.name)
        crashReporter.crashlytics.setCustomKey("saypromo_version", SayPromo.Version.name)

        analyticsInitializer.initialize()

        startupTracker.start()
        PlatformServices.initialize()

        state = SayKitInitState.RemoteConfig
        notifyStateChanged(state)

        // Stored in milliseconds taken from currentDuration.
        appSessionTracker.setStartTime(currentDuration.value.inWholeMilliseconds)

        // The download and the localization fetch run concurrently, and start() does not continue
        // until both jobs have finished.
        val nativeVersionJob = launchJob { reportNativeVersion() }
        val localizationsJob = launchJob { fetchRemoteLocalizations() }
        joinAll(nativeVersionJob, localizationsJob)

        // Tracked after both fetch jobs, with the elapsed time on initTimer.
        reportInitState()

        // Setting true releases initialize(), which waits for this value before applying the
        // config.
        startedFlag.value = true
    }

    suspend fun initialize(
        config: SayKitConfig,
        sessionId: String?,
        startTime: Duration,
    ) {
        // Duplicate calls return immediately, as in start().
        if (!initializedFlag.compareAndSet(null, false)) {
            return
        }

        // Waits only until start() has been entered, so the two loaders below can overlap with the
        // rest of start().
        startedFlag.first { it != null }

        // Each loader first awaits the deferred that start()'s matching job completes, and both
        // catch their own failures.
        val configJob = launchJob { loadRemoteConfig() }
        val localizationsJob = launchJob { loadRemoteLocalizations() }
        joinAll(configJob, localizationsJob)

        // A blank stored value becomes null.
        val appStartsTime = AppSessionTrackerImpl.readString(
            appSessionTracker.services.preferences,
            "SAYKIT_APP_STARTS_TIME",
        ).trimOrNullIfBlank
        // Milliseconds since initTimer started, truncated to Int.
        val sinceStart = initTimer.services.timeDiffer.getDiff(initTimer.startTime).inWholeMilliseconds.toInt()
        val started = startedFlag.value
        eventTracker.track(
            "sk_start_init",
            value = sinceStart,
            value2 = if (started != null) (if (started) 1 else 0) else 0,
            extra = appStartsTime,
        )
        // The stored app-starts value is cleared after it has been reported once.
        appSessionTracker.resetAppStartsTime()

        // Waits until start() has finished.
        startedFlag.first { it == true }

        // Stored before localization, remote config activation and the consent checks below run.
        configHolder.config = config

        // Repeats the last state set by start(), which is RemoteConfig at this point.
        notifyStateChanged(state)

        localizationManager.initialize()

        // Activated after the localization manager is initialized and both loaders have finished.
        RemoteConfigStore.activate()

        val webView = webViewTracker
        // When no WebView package is reported, versionName is null: the event gets a null extra
        // and the crash key an empty string.
        val webViewPackage: PackageInfo? = WebViewCompat.getCurrentWebViewPackage(webView.services.context)
        val versionName = webViewPackage?.versionName
        webView.services.eventTracker.track("sk_webview_version", extra = versionName)
        webView.services.crashReporter.crashlytics.setCustomKey("webview_version", versionName.orEmpty)

        appUpdateManager.services.logger.log("[AppUpdateManager][init]")
        // The update check runs only when the remote runtime flag enables the popup.
        if (RemoteConfigStore.config.runtime.showAppUpdatePopup) {
            appUpdateManager.checkForUpdate()
        }

        state = SayKitInitState.Consent
        notifyStateChanged(state)

        val consent = consentManager
        consent.services.logger.log("[ConsentManager][init]")
        // The first matching branch wins. If consent is not required or the settings are
        // unpublished, nothing happens. A gdprTimestamp of zero or less grants consent silently.
        // An unanswered prompt, or settings newer than the stored answer, shows a dialog (Google's
        // or the SDK's own). For example, gdprTimestamp 200 with answerTimestamp 150 shows it
        // again. Otherwise consent is granted only when Google consent is off.
        when {
            !RemoteConfigStore.consentRequired -> Unit
            !consent.gdprSettings().published -> Unit
            consent.gdprSettings().gdprTimestamp <= 0 -> {
                val mediation = consent.services.consentMediation
                mediation.services.logger.log("[ConsentMediation][grant]")
                AppLovinPrivacySettings.setHasUserConsent(true, mediation.services.context)
            }
            !consent.services.consentStore.answered ||
                consent.gdprSettings().gdprTimestamp > consent.services.consentStore.answerTimestamp -> {
                if (consent.gdprSettings().googleConsentEnabled) {
                    consent.showGoogleConsent()
                } else {
                    consent.showConsent()
                }
            }
            !consent.gdprSettings().googleConsentEnabled -> {
                val mediation = consent.services.consentMediation
                mediation.services.logger.log("[ConsentMediation][grant]")
                AppLovinPrivacySettings.setHasUserConsent(true, mediation.services.context)
            }
        }

        state = SayKitInitState.Idfa
        notifyStateChanged(state)

        launchJob {
        }
        launchJob {
        }

        // The version code is sent both as the numeric value and as a string extra.
        val code = appInfo.version.code
        eventTracker.track("android_build", value = code, extra = code.asString)

        appSessionTracker.saveStartDateTime(currentDateTime.value)

        // value2 is 1 when consent is required, extra lists the config flags, and a null sessionId
        // is sent as an empty string.
        eventTracker.track(
            "app_start",
            value = sdkVersion.code,
            value2 = if (RemoteConfigStore.consentRequired) 1 else 0,
            extra = "attributionConfigUpdate=" + config.attributionConfigUpdate +
                ", customNotificationRequest=" + config.customNotificationRequest +
                ", disableAutoBanner=" + config.disableAutoBanner +
                ", disableAutoBannerTimeouts=" + config.disableAutoBannerTimeouts +
                ", disableBanner=" + config.disableBanner +
                ", disableInterstitial=" + config.disableInterstitial +
                ", enableSmartInterstitials=" + config.enableSmartInterstitials +
                ", overrideAnalyticSegment=" + config.overrideAnalyticSegment,
            extra2 = sessionId ?: "",
        )

        val language = languageTracker
        language.services.eventTracker.track(
            "language",
            extra = language.services.localeProvider.currentLocale().language,
            extra2 = language.services.appState.deviceLanguage,
        )

        // The notification payload is tracked only when the app was opened from a notification.
        if (notificationTracker.openedFromNotification) {
            notificationTracker.services.eventTracker.track("notification_start", extra = notificationTracker.notificationPayload)
        }

        // The events system is initialized before its session starts.
        SayKitEvents.initialize()
        SayKitEvents.startSession()

        if (!config.customNotificationRequest) {
            launchJob {
            }
        }

        state = SayKitInitState.Gdpr
        notifyStateChanged(state)

        // Suspends here, so Done is not reported until gdprManager returns.
        gdprManager.awaitDecision()

        state = SayKitInitState.Done
        notifyStateChanged(state)

        launchJob {
        }
        launchJob {
        }

        // Records the first start in whole seconds, but only while firstStartTime is still zero.
        if (appState.firstStartTime == Duration.ZERO) {
            Prefs.putInt("SAYKIT_FIRST_START_TIMESTAMP", currentDuration.value.inWholeSeconds.toInt())
        }

        // When both revenue kinds are set to go into Facebook purchases, an error event is tracked
        // and startup still continues.
        if (RemoteConfigProvider.get().runtime.fb_purchase_iap_revenue == 1 &&
            RemoteConfigProvider.get().runtime.fb_purchase_ads_revenue == 1
        ) {
            SayKitEvents.track(
                "em_error",
                extra = "Facebook is trying to send inapp and ad revenue in purchase event.",
            )
        }
        Logger.log("Pinging Facebook")
        // Creates the Facebook initializer before the SDK is fully initialized.
        ServiceLocator.facebookInitializer
        // The app-activate event is logged only after the SDK is fully initialized, and the
        // purchase tracker is marked active afterwards.
        FacebookSdk.fullyInitialize()
        ServiceLocator.facebookEventLogger.logEvent("fb_mobile_activate_app", null)
        FacebookPurchaseTracker.activated = true
        if (ServiceLocator.appState.isFirstLaunch) {
            ServiceLocator.facebookEventLogger.logEvent("fb_mobile_first_app_launch", null)
        }

        analyticsSession.start()

        // A serialization failure is logged and treated as no info, and both null and empty
        // strings skip the device_info event.
        val systemInfo = try {
            ServiceLocator.jsonManager.serializeSystemInfoToString()
        } catch (e: Throwable) {
            Logger.log(e.message ?: "")
            null
        }
        if (systemInfo != null && systemInfo.length > 0) {
            ServiceLocator.eventTracker.track("device_info", extra = systemInfo)
        }

        if (RemoteConfigProvider.get().settings.anr_service_enabled == 1) {
            // Maps the remote type number to a mode, for example 3 to
            // AdsBackgroundAndGameBackground; unlisted numbers give null, which is still passed to
            // start().
            val anrMode = when (RemoteConfigProvider.get().settings.anr_service_type) {
                4 -> AnrMode.AdsAll
                5 -> AnrMode.AdsAllOrGameBackground
                2 -> AnrMode.AdsBackground
                3 -> AnrMode.AdsBackgroundAndGameBackground
                6 -> AnrMode.All
                1 -> AnrMode.GameBackground
                else -> null
            }
            val anrService = ServiceLocator.anrService
            // The remote timeout is read as a number of seconds.
            val timeout = RemoteConfigProvider.get().settings.anr_service_timeout.toDuration(DurationUnit.SECONDS)
            anrService.start(timeout, anrMode)
        }

        launchJob {
        }

        // Sends the accumulated ad revenue as a Facebook purchase every N sessions.
        if (RemoteConfigProvider.get().runtime.disable_fb_purchase_manager != 1 &&
            (RemoteConfigProvider.get().runtime.fb_purchase_ads_revenue == 1 &&
                RemoteConfigProvider.get().runtime.fb_purchase_ads_revenue_session > 0)
        ) {
            val revenueKey = FacebookAdRevenue.prefsKey
            // The stored sum is read from the Prefs cache while holding the Prefs lock, and a
            // missing entry counts as 0.
            val storedSum = synchronized(Prefs) {
                (Prefs.cache[revenueKey] as Float?) ?: 0.0f
            }
            FacebookAdRevenue.sum = storedSum
            // With fb_purchase_ads_revenue_session = 3, sessionCount = 6 and a sum of 1.25, a 1.25
            // USD purchase is logged and both the sum and the stored value are reset to 0; at
            // session 7 the sum is kept.
            if (ServiceLocator.appState.sessionCount % RemoteConfigProvider.get().runtime.fb_purchase_ads_revenue_session == 0 &&
                FacebookAdRevenue.sum > 0.0f
            ) {
                FacebookPurchaseTracker.logPurchase(FacebookAdRevenue.sum, "USD")
                SayKitEvents.track("fb_cpm_sum", extra = FacebookAdRevenue.sum.toString().replace(",", "."))
                FacebookAdRevenue.sum = 0.0f
                Prefs.putFloat(revenueKey, 0.0f)
            }
        }

        // Activated after Facebook, ANR and revenue setup.
        crashTracker.activate()

        retentionTracker.start()
        reportScheduler.start()

        val playStore = playStoreTracker
        val installer = playStore.services.installerInfo.installerPackageName()
        // A null installer package is reported as value 0 with no extra, otherwise as value 1 with
        // the package name.
        if (installer == null) {
            playStore.services.eventTracker.track("play_store", value = 0, extra = null)
        } else {
            playStore.services.eventTracker.track("play_store", value = 1, extra = installer)
        }

        val appExit = appExitTracker
        val previousStart = appExit.services.appSessionTracker.previousStart
        // sk_app_exit is tracked only when both the previous session's start and end were
        // recorded, together with the last exit reason.
        if (previousStart != null) {
            val previousEnd = appExit.services.appSessionTracker.previousEnd
            if (previousEnd != null) {
                val previousDetails = appExit.services.appSessionTracker.previousDetails
                val exitReason = appExit.services.exitReasonProvider.lastExitReason()
                appExit.services.eventTracker.track(
                    "sk_app_exit",
                    label = previousStart,
                    label2 = previousDetails,
                    label3 = previousEnd,
                    extra = exitReason,
                )
            }
        }

        eventsMinimizer.start()
        soundManager.start()
        backgroundMonitors.start()
        featureManager.start()

        // Both arguments are the inverse of the config's disable flags.
        billingManager.initialize(!config.disableBilling, !config.disablePurchaseValidation)

        PostInitTasks.run()

        // A negative overrideAnalyticSegment is not reported, and zero or more is tracked.
        if (config.overrideAnalyticSegment >= 0) {
            eventTracker.track("override_segment", value = config.overrideAnalyticSegment)
        }

        val runtime = RemoteConfigStore.config.runtime
        if (runtime.debugMode) {
            eventTracker.track("debug")
        }
        // The power manager starts only when the remote flag is 0.
        if (runtime.device_power_manager_disabled == 0) {
            devicePowerManager.start()
        }

        launchJob {
        }

        // Sends the events queued above before the final load event is tracked.
        eventsSender.flush()

        // loadTime is measured from the caller's startTime and sinceInit from initTimer's start,
        // both in milliseconds truncated to Int.
        val loadTime = timeDiffer.getDiff(startTime).inWholeMilliseconds.toInt()
        val loadTimer = ServiceLocator.initTimer
        val sinceInit = loadTimer.services.timeDiffer.getDiff(loadTimer.startTime).inWholeMilliseconds.toInt()
        SayKitEvents.track(
            "saykit_loaded",
            value = loadTime,
            value2 = ServiceLocator.appState.sessionCount,
            value3 = sinceInit,
        )

        // Set only when the whole sequence has run; it stays false if any step above throws.
        initializedFlag.value = true
    }

    /**
     * Switches to the main dispatcher and suspends until the callback returns, which keeps state
     * reports in order.
     */
    private suspend fun notifyStateChanged(state: SayKitInitState) {
        withContext(dispatchers.main) {
            stateCallback?.onInitStateChanged(state)
        }
    }

    /**
     * On success it tracks the native version and completes startDeferred. On failure it completes
     * the deferred exceptionally, so loadRemoteConfig's await fails, and then rethrows the error.
     */
    private suspend fun reportNativeVersion() {
        try {
            RemoteConfigStore.download(appConfig.appKey, appInfo.version.name)
            eventTracker.track(
                "sk_version_native",
                value = sdkVersion.code,
                extra = sdkVersion.name,
            )
            startDeferred?.complete(Unit)
        } catch (e: Throwable) {
            startDeferred?.completeExceptionally(e)
            throw e
        }
    }

    /**
     * Mirrors reportNativeVersion for initDeferred, completing it normally after the fetch or
     * exceptionally before rethrowing.
     */
    private suspend fun fetchRemoteLocalizations() {
        try {
            localizationManager.fetch()
            initDeferred?.complete(Unit)
        } catch (e: Throwable) {
            initDeferred?.completeExceptionally(e)
            throw e
        }
    }

    /**
     * Every failure here, including one rethrown by startDeferred.await(), is logged, tracked as
     * sk_exception and recorded, then swallowed so initialize() continues.
     */
    private suspend fun loadRemoteConfig() {
        try {
            startDeferred?.await()
            RemoteConfigStore.load()
            // Falls back to the current config when nothing was loaded.
            val settings = (RemoteConfigStore.loadedConfig ?: RemoteConfigStore.config).ads_settings
            // Only the floor update is done under the configurator's lock; the post-bidding and
            // interstitial-lite updates follow outside it.
            synchronized(maxAdsConfigurator.lock) {
                maxAdsConfigurator.applyFloors(
                    settings.maxsdk_interstitial_floor,
                    settings.maxsdk_interstitial_floor_extra,
                    settings.maxsdk_rewarded_floor,
                    settings.maxsdk_rewarded_floor_extra,
                    settings.maxsdk_banner_floor,
                    settings.maxsdk_native_floor,
                )
            }
            maxAdsConfigurator.applyPostBidding(
                settings.post_bidding_times,
                settings.post_bidding_frequency,
                settings.post_bidding_coef,
            )
            maxAdsConfigurator.applyInterstitialLite(
                settings.interstitial_lite_type,
                settings.interstitial_lite_times,
                settings.interstitial_lite_networks,
                settings.interstitial_confidence_networks,
            )
        } catch (e: Throwable) {
            logger.log("[$TAG][loadRemoteConfig]", e)
            eventTracker.track(
                "sk_exception",
                extra = "[$TAG][loadRemoteConfig]",
                extra2 = e.message,
            )
            crashReporter.crashlytics.log("[$TAG][loadRemoteConfig]")
            crashReporter.crashlytics.recordException(e)
        }
    }

    /**
     * Waits for the localization fetch, then loads; failures are reported the same way as in
     * loadRemoteConfig and are not rethrown.
     */
    internal suspend fun loadRemoteLocalizations() {
        try {
            initDeferred?.await()
            localizationManager.load()
        } catch (e: Throwable) {
            logger.log("[$TAG][loadRemoteLocalizations]", e)
            eventTracker.track(
                "sk_exception",
                extra = "[$TAG][loadRemoteLocalizations]",
                extra2 = e.message,
            )
            crashReporter.crashlytics.log("[$TAG][loadRemoteLocalizations]")
            crashReporter.crashlytics.recordException(e)
        }
    }

    /**
     * The event value is milliseconds since initTimer started, and the extra is JSON holding the
     * stored event count.
     */
    suspend fun reportInitState() {
        val state = JsonObject()
        state.addProperty("eventsCount", eventStorage.count())
        eventTracker.track(
            "sk_initialized",
            value = initTimer.services.timeDiffer.getDiff(initTimer.startTime).inWholeMilliseconds.toInt(),
            extra = state.toString(),
        )
    }

}
