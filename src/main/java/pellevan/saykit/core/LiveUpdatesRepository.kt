/*
 * Fetches live-update responses over HTTPS and keeps a config payload in a JSON file, using the
 * provider's Gson in both directions. Every failure is turned into a null result, so callers of
 * loadData, saveData and loadResponse get no exception. Most failures are also reported through
 * logError. File access first waits for SDK initialization. Network calls run on the io dispatcher
 * after createUrl has packed device, app, timing and event data into query parameters.
 */
package pellevan.saykit.core

import com.google.gson.reflect.TypeToken
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import pellevan.saykit.util.NetworkError
import pellevan.shared.util.asString
import pellevan.shared.util.trimOrNullIfBlank

/**
 * Services not overridden here are forwarded to provider through interface delegation.
 */
internal class LiveUpdatesRepository(private val provider: SdkContext): LiveUpdatesDependencies,
     SdkDependencies by provider {

    /**
     * Sends one failure to three sinks in turn: the log, an sk_exception analytics event carrying
     * the label and the cause's message, and a recorded exception.
     */
    private fun logError(failureInfo: String, cause: Throwable) {
        provider.logger().log(failureInfo, cause)
        provider.analytics().trackEvent(
            "sk_exception",
            message = failureInfo,
            details = cause.message,
        )
        provider.crashlytics().recordException(cause)
    }

    private fun deserializeData(json: String): ConfigPayload? = try {
        // The anonymous TypeToken subclass gives Gson the full runtime type. Any parse error is
        // reported and yields null.
        provider.serializer().gson.fromJson<ConfigPayload>(json, object : TypeToken<ConfigPayload>() {}.type)
    } catch (cause: Throwable) {
        logError("[LiveUpdates][Repository][deserializeData]", cause)
        null
    }

    private fun deserializeResponse(json: String): LiveUpdatesResponse? = try {
        provider.serializer().gson.fromJson<LiveUpdatesResponse>(json, object : TypeToken<LiveUpdatesResponse>() {}.type)
    } catch (cause: Throwable) {
        logError("[LiveUpdates][Repository][deserializeResponse]", cause)
        null
    }

    private fun serializeData(data: ConfigPayload): String? = try {
        provider.serializer().gson.toJson(data, object : TypeToken<ConfigPayload>() {}.type)
    } catch (cause: Throwable) {
        logError("[LiveUpdates][Repository][serializeData]", cause)
        null
    }

    /**
     * The path is fixed when the repository is built, so fileStorage is read at construction even
     * though file access itself waits for initialization.
     */
    private val conversionsFile: File = File(provider.fileStorage.rootDirectory, "conversions.json")

    private suspend fun readFromFile(): String? {
        // Disk access is held back until the initialization result is awaited. A missing file
        // gives null rather than an error.
        provider.initialization().await()
        return try {
            conversionsFile.takeIf { it.exists() }?.readText()
        } catch (cause: Throwable) {
            logError("[LiveUpdates][Repository][readFromFile]", cause)
            null
        }
    }

    private suspend fun writeToFile(json: String) {
        provider.initialization().await()
        try {
            // Creates missing parent folders so the first write can succeed. An I/O failure is
            // logged and dropped, so saveData's caller gets no signal.
            conversionsFile.parentFile?.mkdirs()
            conversionsFile.writeText(json)
        } catch (cause: Throwable) {
            logError("[LiveUpdates][Repository][writeToFile]", cause)
        }
    }

    // requests and responses

    private fun createUrl(event: LiveUpdatesEvent): HttpUrl {
        val params = provider.liveUpdatesParams()

        return HttpUrl.Builder().apply {
            scheme("https")
            host("updates.example")
            addPathSegment("live")
            addPathSegment("ping")
            addQueryParameter("v", 2.asString)
            addQueryParameter("appKey", params.sdk.appKeyInfo().appKey)
            addQueryParameter("idfa", params.sdk.advertisingInfo().advertisingId)
            addQueryParameter("idfv", params.sdk.vendorInfo().vendorId)
            // The stored timestamp is read as a count of seconds and sent as its whole-second
            // number.
            addQueryParameter("installTs", params.sdk.installInfo().firstStartTimestamp.seconds.inWholeSeconds.asString)
            addQueryParameter("kind", event.kind)

            val processTimer = params.sdk.processTimer()
            // The timer is brought up to date and read under its own lock
            val processTime = synchronized(processTimer) {
                // Holding the lock over both calls keeps another thread's update from landing
                // between the update and the read.
                processTimer.update()
                processTimer.elapsed
            }
            addQueryParameter("ptime", processTime.inWholeSeconds.asString)
            addQueryParameter("saykit", params.sdk.sdkInfo().version.asString)
            addQueryParameter("segment", params.sdk.remoteConfig().config.runtime.segment.asString)
            addQueryParameter("ts", params.sdk.currentDuration.value.inWholeSeconds.asString)
            addQueryParameter("version", params.sdk.appInfo.version.name)

            params.sdk.currentDateTime.valueWithTimezone?.let {
                addQueryParameter("client_time", it)
            }

            params.sdk.experimentInfo().experimentDeviceId?.let {
                addQueryParameter("edid", it)
            }

            // env is added only when the configured value has non-whitespace text, and it is sent
            // trimmed.
            params.sdk.remoteConfig().config.runtime.saypay_env.trimOrNullIfBlank?.also {
                addQueryParameter("env", it)
            }

            // A non-null but empty list still adds timers, with an empty value.
            event.timers?.joinToString(",")?.also {
                addQueryParameter("timers", it)
            }

            event.type?.also {
                addQueryParameter("type", it)
            }

            event.adInfo?.network?.also {
                addQueryParameter("network", it)
            }

            event.adInfo?.cpm?.also {
                addQueryParameter("cpm", it.asString)
            }

            event.adInfo?.floor?.also {
                addQueryParameter("floor", it.asString)
            }

            event.adInfo?.floorIndex?.also {
                addQueryParameter("floor_index", it.asString)
            }

            event.adInfo?.floorExtra?.let{
                addQueryParameter("extra", Json.toJson(it))
            }

            // Each cpm is cut toward zero to six decimals and sent as a JSON array of Floats, e.g.
            // 1.23456789 → 1234567.89 → 1234567 → 1.234567.
            event.cpms?.map { cpm ->
                (cpm * 1000_000).toInt() / 1000_000f
            }?.let {
                addQueryParameter("cpms", Json.toJson(it))
            }

            // At most one unit flag is sent because adUnitType holds a single value.
            // fetch_bid_time is sent only for PreBidding units that have a fetch time.
            event.adInfo?.also { adInfo ->
                if (adInfo.adUnitType == AdUnitType.PostBidding) {
                    addQueryParameter("post_bid", 1.asString)
                }

                if (adInfo.adUnitType == AdUnitType.PreBidding) {
                    addQueryParameter("pre_bid", 1.asString)

                    adInfo.adFetchTime?.let {
                        addQueryParameter("fetch_bid_time", it.asString)
                    }
                }

                if (adInfo.adUnitType == AdUnitType.Lite) {
                    addQueryParameter("lite", 1.asString)
                }
            }

            event.replaceReason?.also {
                addQueryParameter("replace_reason", it)
            }

            if (event.reload) {
                addQueryParameter("reload", 1.asString)
            }

            event.adInfo?.globalCount?.also {
                addQueryParameter("lc", it.asString)
            }

            event.adInfo?.sessionCount?.also {
                addQueryParameter("sc", it.asString)
            }

            event.dcpm?.also {
                addQueryParameter("dcpm", it.asString)
            }
        }.build()
    }

    /**
     * Switches to the io dispatcher for the request. The catch order matters: NetworkError gets
     * full reporting, and cancellation is rethrown so the coroutine still stops. Any other failure
     * is only written to the log before null is returned.
     */
    private suspend fun loadFromNetwork(url: HttpUrl): String? = try {
        withContext(provider.dispatchers().io) {
            provider.network().get(url)
        }
    } catch (cause: NetworkError) {
        logError("[LiveUpdates][Repository][loadFromNetwork]", cause)
        null
    } catch (cause: CancellationException) {
        // CancellationException must not be catch
        throw cause
    } catch (cause: Throwable) {
        provider.logger().log("[LiveUpdates][Repository][loadFromNetwork]", cause)
        null
    }

    // API

    suspend fun loadData(): ConfigPayload?  =
        readFromFile()?.also {
            // Returns null when the file is missing, unreadable or not valid payload JSON. The raw
            // text is logged before parsing.
            provider.logger().log("[LiveUpdates][Repository][readData] json=$it")
        }?.let { deserializeData(it) }

    suspend fun saveData(data: ConfigPayload) {
        // Nothing is written if serialization fails.
        serializeData(data)?.also {
            provider.logger().log("[LiveUpdates][Repository][writeData] json=$it")
        }?.let { writeToFile(it) }
    }

    suspend fun loadResponse(event: LiveUpdatesEvent): LiveUpdatesResponse? {
        val url = createUrl(event)
        provider.logger().log("[LiveUpdates][Repository][loadResponse] url=$url")

        // A failed request returns null before the body is logged, so only successful bodies reach
        // the log.
        val responseBody = loadFromNetwork(url) ?: return null
        provider.logger().log("[LiveUpdates][Repository][loadResponse] json=$responseBody")

        // Malformed JSON also yields null, after deserializeResponse reports it.
        return deserializeResponse(responseBody)
    }
}
