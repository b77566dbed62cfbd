/*
 * Collects live-server requests into batches, posts each batch as one JSON body together with app
 * and device details, and hands every answer to the callback of the request it belongs to.
 * processQueue drains the shared queue, starting one send per fetch delay; sendPendingRequests
 * builds the body, posts it through postJson, matches the entries from parseResponses by request
 * string and reports an error for every request left unanswered. The sending flag and the queue
 * are the state shared between calls. Callbacks run on the IO dispatcher, and failures go to
 * logError instead of reaching the caller.
 */
package pellevan.saykit.core

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import pellevan.saykit.SayKitRequestLiveServerCallback
import pellevan.saykit.util.NetworkError

internal class LiveRequestsManager(
    private val dependencies: CoreDependencies,
): SdkServices by dependencies {

    // The queueing extension reports through it.
    val deps: CoreDependencies get() = dependencies

    /**
     * Set and cleared only by processQueue; true while one drain loop is running.
     */
    var sending: Boolean = false

    /**
     * sendPendingRequests copies and then clears this list, so a request added while a batch is in
     * flight waits for the next batch.
     */
    val queue: MutableList<PendingRequest> = mutableListOf()

    /**
     * Every failure is tracked as sk_exception with the context text; only a NetworkError also
     * reaches the crash reporter.
     */
    fun logError(context: String, throwable: Throwable) {
        analyticsTracker().track("sk_exception", extra = context, message = throwable.message)
        if (throwable is NetworkError) {
            crashReporterProvider().exceptionRecorder.recordException(throwable)
        }
    }

    /**
     * Returns null both for text that is not JSON and for JSON that is not an object, because the
     * failing cast is caught as well.
     */
    fun parseJsonObject(json: String): JsonObject? =
        try {
            JsonParser.parseString(json) as JsonObject
        } catch (throwable: Throwable) {
            logError("[LiveRequestsManager][serializeData] json=$json", throwable)
            null
        }

    // Sends queued requests in batches, at most one batch per fetch delay, until the queue is empty.
    suspend fun processQueue() {
        // The flag keeps a second caller from starting a parallel loop while one is already
        // running, and every exit path clears it, a cancellation or failure too.
        if (sending) return else sending = true
        try {
            if (queue.size <= 0) {
                sending = false
                return
            }

            // Marks when the last batch started, so the pause is counted from the start of a send,
            // not from its end.
            var time = currentDuration.value

            sendPendingRequests()

            while (true) {

                val diff = timeDiffer.getDiff(time)

                val fetchDelay = FetchDefaults.delay

                // Example: with a fetch delay of 5 seconds and a send lasting 2, diff is 2 and the
                // loop waits 3 more; a send lasting longer than the delay gives no wait.
                if (diff < fetchDelay)
                    delay(fetchDelay - diff)

                if (queue.size <= 0) {
                    sending = false
                    return
                }
                time = currentDuration.value

                sendPendingRequests()
            }
        } finally {
            sending = false
        }
    }

    suspend fun sendPendingRequests() {
        // The copy fixes the batch, so only these requests are matched against this response.
        val requests = queue.toMutableList()
        queue.clear()

        val data = JsonObject()

        val appKey = (sdkSettings() as DeepLinkSettings).appKey
        data.addProperty("app_key", appKey)

        val deviceName = (deviceName() as DeviceName).name
        data.addProperty("device_name", deviceName)

        val idfa = (advertisingId() as AdvertisingId).idfa
        data.addProperty("idfa", idfa)

        val idfv = (vendorIds() as VendorIds).idfv
        data.addProperty("idfv", idfv)

        val installTs =
            AppStarts.getFirstStartTimestamp()
                .toDuration(DurationUnit.SECONDS)
                .inWholeSeconds
        data.addProperty("install_ts", installTs)

        val saykitVersion = (sdkVersion() as SdkVersion).version
        data.addProperty("saykit", saykitVersion)

        val segment = configProvider().config.runtime.segment
        data.addProperty("segment", segment)

        val timestamp = currentDuration.value.inWholeSeconds
        data.addProperty("ts", timestamp)

        val version = 1
        data.addProperty("v", version)

        val appVersion = appInfo.version.name
        data.addProperty("version", appVersion)

        // client_time and edid are left out of the body when their values are null.
        currentDateTime.valueWithTimezone?.let { clientTime ->
            data.addProperty("client_time", clientTime)
        }

        (experimentDeviceId() as ExperimentDeviceIdStore).edid?.let { edid ->
            data.addProperty("edid", edid)
        }

        val jsonArray = JsonArray()

        val jsonObjects = requests.map { pending ->
            JsonObject().apply {
                addProperty("request", pending.request)
                add("data", pending.data)
            }
        }

        jsonObjects.forEach(jsonArray::add)

        data.add("requests", jsonArray)

        val json = data.toString()

        analyticsTracker().track("sk_live_request", extra = json)

        val url = HttpUrl.Builder()
            .scheme("https")
            .host("live.pellevan.io")
            .addPathSegment("live")
            .addPathSegment("request")
            .build()

        // postJson returns null on any failure, so this block is skipped and every request in the
        // batch ends in notifyError.
        postJson(url, json)
            ?.also { json ->
                analyticsTracker().track("sk_live_response", extra = json)

                parseResponses(json)
                    .map { (hash, json) ->
                        val index = requests.indexOfFirst { it.request == hash }
                        // An answer to a request that is not in this batch is skipped.
                        if (index < 0) return@map
                        // Removing the matched request keeps it from also getting an error below;
                        // when two requests share a request string, one answer serves only the
                        // first of them.
                        val pending = requests.removeAt(index)
                        notifySuccess(pending.callback, json)
                    }
            }

        // Requests that got no response are reported as errors.
        requests.map { notifyError(it.callback) }
    }

    /**
     * Cancellation is rethrown so the caller's coroutine still stops, while any other failure is
     * logged and turned into null.
     */
    suspend fun postJson(url: HttpUrl, json: String): String? =
        try {
            val dispatcher = (dispatcherProvider() as CoroutineDispatchers).ioDispatcher.value

            withContext(dispatcher) {
                postBlock(httpRouter(), url, json)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (throwable: Throwable) {
            logError("[LiveRequestsManager][makePostRequest] url=$url, json=$json", throwable)
            null
        }

    /**
     * Keeps whatever entries were read before a malformed part stopped parsing; a repeated request
     * string keeps the last response, and each response is stored as raw JSON text.
     */
    fun parseResponses(json: String): LinkedHashMap<String, String> {

        val data = LinkedHashMap<String, String>()

        try {
            val responses = JsonParser.parseString(json)
                .asJsonObject
                .get("responses")
                .asJsonArray

            responses.forEach { jsonElement ->
                val response = jsonElement.asJsonObject
                val hash = response.get("request").asString
                val responseJson = response.get("response").toString()
                data[hash] = responseJson
            }
        } catch (throwable: Throwable) {
            logError("[LiveRequestsManager][deserializeResponse] json=$json", throwable)
        }

        return data
    }

    /**
     * A callback that throws is logged here, so the rest of the batch is still delivered.
     */
    suspend fun notifySuccess(callback: SayKitRequestLiveServerCallback, json: String) {
        try {
            val dispatcher = (dispatcherProvider() as CoroutineDispatchers).ioDispatcher.value

            withContext(dispatcher) {
                successBlock(callback, json)
            }
        } catch (throwable: Throwable) {
            logError("[LiveRequestsManager][onSuccess] json=$json", throwable)
        }
    }

    suspend fun notifyError(callback: SayKitRequestLiveServerCallback) {
        try {
            val dispatcher = (dispatcherProvider() as CoroutineDispatchers).ioDispatcher.value

            withContext(dispatcher) {
                errorBlock(callback)
            }
        } catch (throwable: Throwable) {
            logError("[LiveRequestsManager][onError]", throwable)
        }
    }
}
