/*
 * Drives install attribution: runAttribution reads a bundled settings JSON, and when it names
 * adjust it initializes the Adjust SDK, caches an attribution in prefs if none is stored, waits
 * for attribution on a qualifying first start, then hands off to the main-thread task; every run
 * that parses the settings ends with an adid poll. Attribution results go through
 * onAdjustAttributionChanged, which may flag a smart user and then posts to a backend via
 * postAttribution. The fields attributionFinished and adjustAttributionRetryCount link
 * postAttribution to the waitForAdjustAttribution loop: the server's retry value delays the next
 * fetch, and the loop ends once finished is set.
 */
package pellevan.saykit.core

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.google.gson.JsonObject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okio.buffer
import pellevan.saykit.util.NetworkError
import pellevan.shared.util.orEmpty
import pellevan.shared.util.trimOrNullIfBlank
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

object AttributionManager {

    /**
     * Prefs flag set to 1 when the delegate wait is set up; a nonzero value keeps it from being
     * set up on later starts.
     */
    const val firstStartKey = "SAYKIT_ATTRIBUTION_FIRST_START"

    /**
     * Persisted count of attribution posts, so it keeps growing across launches; each new value is
     * passed to attributionSender.send.
     */
    const val requestCountKey = "SAYKIT_ATTRIBUTION_REQUEST_COUNT"

    /**
     * Seconds to wait before the next fetch in waitForAdjustAttribution; set from the server's
     * retry field and reset to 0 after that wait.
     */
    var adjustAttributionRetryCount = 0

    /**
     * Once true, waitForAdjustAttribution returns; set when the server sends no positive retry,
     * asks for a reload, or config updates are off.
     */
    var attributionFinished: Boolean = false

    var attributionName = ""
        private set

    suspend fun runAttribution() {
        SharedLog.log("SayKit: AttributionManager RunAttribution")

        val json = readFile("saykit_attribution_settings.json")

        // readFile returns null on any read failure, so both a missing and an unreadable file end
        // the run here, skipping even the adid poll.
        if (json == null) {
            Analytics.track(
                RunningSdk.analyticsService,
                "attribution_error",
                key = "[AttributionManager][RunAttribution] json=null",
            )
            return
        }

        // Parse failures are reported, then turned into null so the check below handles them like
        // an empty result.
        val data = runCatching {
            JsonUtils.fromJson<AttributionSettings>(json, AttributionSettingsTypeToken().type)
        }.onFailure {
            logError(it, "[AttributionManager][deserializeData]")
        }.getOrNull()

        if (data == null) {
            Analytics.track(
                RunningSdk.analyticsService,
                "attribution_error",
                key = "[AttributionManager][RunAttribution] data=null",
            )
            return
        }

        attributionName = data.attribution

        when (attributionName) {
            "adjust" -> {
                val token = data.attributionToken
                RunningSdk.adjustInitializer.initAdjust(token)

                // Attribution features matter only if the config wants attribution-driven updates
                // or smart interstitials.
                val enableAttributionFeatures =
                    RunningSdk.localConfig.run {
                        this.attributionConfigUpdate || this.enableSmartInterstitials
                    }

                // The delegate is only set up once, on the very first start.
                val delegateNeeded =
                    enableAttributionFeatures &&
                            RunningSdk.attributionPrefs.installState == 0 &&
                            Prefs.readInt(firstStartKey) == 0

                // Stores an attribution only when nothing readable is saved; a stored value that
                // fails to parse also counts as missing and gets overwritten.
                if (readSavedAttribution() == null) {
                    storeAdjustAttribution()
                }

                if (delegateNeeded) {
                    // Written before the wait, so a start that is cancelled or killed mid-wait
                    // won't set the delegate up again.
                    Prefs.writeInt(firstStartKey, 1)

                    withContext(RunningSdk.dispatchers.ioDispatcher.value) {
                        AdjustAttributionWaiter().run()
                    }
                    SharedLog.log("SayKit: Attribution: Delegate set up.")
                }

                EventTracker.track("attribution", parameters = "adjust")
                SharedLog.log("SayKit: AttributionManager adjust selected.")

                withContext(RunningSdk.dispatchers.mainDispatcher.value) {
                    MainAttributionTask()
                }
            }

            else -> {
                SharedLog.log("SayKit: Attribution is not selected. Name: $attributionName")
                EventTracker.track(
                    "attribution_error",
                    parameters = "Attribution is not selected. Name: $attributionName",
                )
            }
        }

        // Runs after both branches, so the adid poll happens even when the provider is not adjust.
        withContext(RunningSdk.dispatchers.logicDispatcher.value) {
            AdidPoller().invoke()
        }
    }

    suspend fun storeAdjustAttribution() {
        // Turns the callback API into a suspend call; a null attribution returns here without
        // touching the store.
        val attribution = suspendCancellableCoroutine<AdjustAttribution?> { continuation ->
            Adjust.getAttribution(AdjustAttributionCallback(continuation))
        } ?: return

        // Null attribution fields are saved as empty strings.
        val stored = StoredAttribution(
            network = attribution.network ?: "",
            campaign = attribution.campaign ?: "",
            adgroup = attribution.adgroup ?: "",
            creative = attribution.creative ?: "",
            clickLabel = attribution.clickLabel ?: "",
            trackerToken = attribution.trackerToken ?: "",
            trackerName = attribution.trackerName ?: "",
            fbInstallReferrer = attribution.fbInstallReferrer ?: "",
        )
        val json = JsonUtils.toJson(stored, StoredAttributionTypeToken().type)
        RunningSdk.attributionPrefs.store.save(json)
    }

    suspend fun waitForAdjustAttribution() {
        // Each pass fetches the attribution, feeds it through onAdjustAttributionChanged (which
        // may post it and set the finished flag), then sleeps one second. Example: a server retry
        // of 5 gives 1 s sleep plus 5 s wait, so 6 s between fetches.
        while (true) {
            if (attributionFinished) {
                return
            }
            SharedLog.log("SayKit: WaitingForAdjustAttribution.")

            if (adjustAttributionRetryCount > 0) {
                SharedLog.log("SayKit: WaitingForAdjustAttribution. Skip because of adjustAttributionRetryCount = $adjustAttributionRetryCount")
                delay(adjustAttributionRetryCount.seconds)
                // Reset so each server retry value delays only one fetch.
                adjustAttributionRetryCount = 0
            }

            val attribution = suspendCancellableCoroutine<AdjustAttribution?> { continuation ->
                Adjust.getAttribution(AdjustAttributionCallback(continuation))
            }

            if (attribution != null) {
                onAdjustAttributionChanged(attribution)

                SharedLog.log("SayKit: WaitingForAdjustAttribution. Done!")
            }
            delay(1.seconds)
        }
    }

    /**
     * Makes up to times requests, waiting period after each empty answer, the last one included;
     * the first non-empty id is tracked once and ends the poll, and if all are empty nothing is
     * tracked.
     */
    suspend fun pollAdid(times: Int, period: Duration) {
        repeat(times) {
            val id = suspendCancellableCoroutine<String?> { continuation ->
                Adjust.getAdid(AdidReadListener(continuation))
            }

            if (id.isNullOrEmpty()) {
                delay(period)
                return@repeat
            }

            EventTracker.track("adjust_id", parameters = id)
            return
        }
    }

    suspend fun postAttribution(attribution: AdjustAttribution) {
        // Incremented and saved before the request, so failed posts still use up a number.
        val count = Prefs.readInt(requestCountKey) + 1
        Prefs.writeInt(requestCountKey, count)

        val url = HttpUrl.Builder()
            .scheme("https")
            .host("attribution.example")
            .addPathSegment("live")
            .addPathSegment("attribution")
            .build()

        val json = RunningSdk.attributionSender.send(attribution, count)
        // A failed request returns null from postJson and leaves both shared fields unchanged.
        val response = postJson(url, timeout = 5.seconds, body = json) ?: return
        val data = runCatching {
            SharedLog.log("Attribution: $response")
            JsonUtils.fromJson<AttributionResponse>(response, AttributionResponseTypeToken().type)
        }.onFailure { e ->
            SharedLog.log("Attribution: error: ${e.message}")
        }.getOrNull() ?: return

        // Example: retry = 3 keeps the loop going with a 3 s pause; retry = 0 or below marks
        // attribution done.
        adjustAttributionRetryCount = data.retry
        if (adjustAttributionRetryCount <= 0) {
            attributionFinished = true
        }

        // Without a reload request the call ends here, logging only when success is 0.
        if (data.reloadConfig != 1) {
            if (data.success == 0) {
                SharedLog.log("Attribution: Error: ${data.error}")
            }
            return
        }

        // A reload request finishes attribution even when retry was positive.
        attributionFinished = true

        SharedLog.log("Attribution: Reload Config")
        AdConfig.reload()
    }

    suspend fun onAdjustAttributionChanged(attribution: AdjustAttribution) {
        SharedLog.log("SayKit: adjustAttributionChangedDelegate.")

        val config = RunningSdk.localConfig
        // Smart-user checks run only with smart interstitials on, after tracking the attribution
        // JSON.
        if (config.enableSmartInterstitials) {
            val json = RunningSdk.attributionSender.toJson(attribution)
            Analytics.track(
                RunningSdk.analyticsService,
                "sk_adjust_attribution",
                key = json,
            )

            val publisher = attribution.network.orEmpty
            val installReferrer = attribution.fbInstallReferrer.trimOrNullIfBlank

            if (!RunningSdk.attributionPrefs.isSmartUserDisabled()) {
                // The network name is lowercased with spaces removed, so "Untrusted Devices"
                // matches the second branch; any other network leaves smart-user state untouched.
                when (publisher.lowercase().replace(" ", "")) {
                    "organic" -> {
                        // An organic install counts as smart only without an install referrer, so
                        // the referrer logged below is always null.
                        if (installReferrer == null) {
                            val data = JsonObject().apply {
                                addProperty("network", publisher)
                                addProperty("fbInstallReferrer", installReferrer as String?)
                            }
                            Analytics.track(
                                RunningSdk.analyticsService,
                                "sk_smart_user",
                                key = data.toString(),
                            )
                            // Flag and event change under the shared lock, so other holders of
                            // that lock see both together.
                            synchronized(SmartUserUtils.lock) {
                                SmartUserUtils.isSmartUser = true
                                SmartUserUtils.smartUserFlow.tryEmit(Unit)
                            }
                        }
                    }

                    "untrusteddevices" -> {
                        // Untrusted devices count as smart whatever the referrer.
                        val data = JsonObject().apply {
                            addProperty("network", publisher)
                            addProperty("fbInstallReferrer", installReferrer)
                        }
                        Analytics.track(
                            RunningSdk.analyticsService,
                            "sk_smart_user",
                            key = data.toString(),
                        )
                        synchronized(SmartUserUtils.lock) {
                            SmartUserUtils.isSmartUser = true
                            SmartUserUtils.smartUserFlow.tryEmit(Unit)
                        }
                    }
                }
            }
        }

        // With config updates off nothing is posted and waiting stops at once.
        if (!config.attributionConfigUpdate) {
            attributionFinished = true
            return
        }

        postAttribution(attribution)
    }

    fun postJson(
        url: HttpUrl,
        timeout: Duration,
        body: String?,
    ): String? {
        val context = "[AttributionManager][postJsonToNetwork] url=$url"
        RunningSdk.logger.log(context)

        // Any Throwable is logged, tracked and turned into null; only NetworkError is also sent to
        // Crashlytics.
        return try {
            val source = RunningSdk.httpSource.post(url, timeout, body = body)
            // Reads the whole body as UTF-8 and closes the source.
            source.buffer().use { it.readString(Charsets.UTF_8) }
        } catch (e: Throwable) {
            RunningSdk.logger.log(context, error = e)

            Analytics.track(
                RunningSdk.analyticsService,
                "sk_exception",
                key = context,
                parameters = e.message,
            )

            if (e is NetworkError) {
                RunningSdk.crashReporter.crashlytics.recordException(e)
            }
            null
        }
    }

    suspend fun readFile(name: String): String? =
        try {
            val reader = RunningSdk.fileReader
            withContext(reader.locator.dispatchers.ioDispatcher.value) {
                reader.readText(name)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            RunningSdk.logger.log("[AttributionManager][readFile]", error = e)

            Analytics.track(
                RunningSdk.analyticsService,
                "sk_exception",
                key = "[AttributionManager][readFile]",
                parameters = e.message,
            )

            RunningSdk.crashReporter.crashlytics.recordException(e)
            null
        }

    /**
     * Shared error path: logger, analytics event and Crashlytics report.
     */
    fun logError(th: Throwable, context: String) {
        RunningSdk.logger.log(context, error = th)

        Analytics.track(
            RunningSdk.analyticsService,
            "sk_exception",
            key = context,
            parameters = th.message,
        )

        RunningSdk.crashReporter.crashlytics.recordException(th)
    }

    /**
     * Returns null both when nothing is stored and when the stored JSON fails to parse; only the
     * parse failure is reported.
     */
    fun readSavedAttribution(): StoredAttribution? =
        RunningSdk.attributionPrefs.store.value
            ?.let {
                runCatching {
                    JsonUtils.fromJson<StoredAttribution>(it, SavedAttributionType().type)
                }.getOrElse { e ->
                    logError(e, "[AttributionManager][deserializeDataModel]")
                    null
                }
            }
}
