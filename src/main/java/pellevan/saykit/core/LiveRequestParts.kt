/*
 * Holds the pieces live requests and pings share: the queued request record, batch timing, thin
 * wrappers over the SDK's HttpClient, the callback helpers for a batch's answer, and the values
 * that name the device, app and SDK. Posts and ping GETs both use FetchDefaults.requestTimeout, so
 * changing it changes both.
 */
package pellevan.saykit.core

import android.os.Build
import com.google.gson.JsonObject
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import okhttp3.HttpUrl
import pellevan.saykit.SayKitRequestLiveServerCallback

/** A live request waiting in the queue for the next batch. */
data class PendingRequest(
    val request: String,
    val data: JsonObject,
    val callback: SayKitRequestLiveServerCallback,
)

typealias QueuedRequest = PendingRequest

/** How often live-request batches go out, and how long one may take. */
object FetchDefaults {
    val delay: Duration = 1.seconds
    val requestTimeout: Duration = 10.seconds
}

/** Posts to the live servers through the SDK's HTTP client. */
class HttpRouterImpl(private val http: HttpClient) : HttpRouter {
    /**
     * use closes the answer's source once it has been read whole as UTF-8; a null from request
     * gives null.
     */
    fun post(url: HttpUrl, timeout: Duration, json: String): String? = http.request(url, timeout, json)?.use { it.readUtf8() }

    /**
     * The source comes back open, so the caller reads it and closes it; the timeout goes over as
     * whole milliseconds, so 10 s becomes 10000.
     */
    fun fetch(url: HttpUrl, timeout: Duration, requestId: String): okio.Source? = http.source(url, timeout.inWholeMilliseconds, requestId)
}

/** Posts a batch and gives the answer's text; a failed post throws. */
fun postBlock(router: HttpRouter, url: HttpUrl, json: String): String? =
    (router as HttpRouterImpl).post(url, FetchDefaults.requestTimeout, json)

fun successBlock(callback: SayKitRequestLiveServerCallback, json: String) = callback.invoke(json)

fun errorBlock(callback: SayKitRequestLiveServerCallback) = LiveServerCallbackInvoker(callback).callback()

/** Pings answer GETs through the SDK's HTTP client. */
class PingClient(private val http: HttpClient) {
    fun get(url: HttpUrl): String? = http.get(url, FetchDefaults.requestTimeout)
}

// The values live requests and pings name the app and the device by.

class DeviceName(val name: String = "${Build.MANUFACTURER} ${Build.MODEL}")

/** No advertising-id service is in this build, so no id is sent. */
class AdvertisingId(val idfa: String? = null) {
    val advertisingId: String? get() = idfa
}

class VendorIds(private val ids: DeviceIdProviderImpl) {
    /**
     * Reads deviceId on every access; nothing is cached here.
     */
    val idfv: String get() = ids.deviceId()
    val vendorId: String get() = idfv
}

class SdkVersion(val version: String = "1.0.0") {
    // The start's names: the version, and its number as major * 10000 + minor * 100 + patch.
    val name: String get() = version
    /**
     * Trace: "1.0.0" folds to 1, then 100, then 10000, and "2.3.14" gives 20314. A part that is
     * not a number counts as 0, "1.2" gives only 102, and a part of 100 or more carries over, so
     * "1.100.0" also gives 20000.
     */
    val code: Int get() = version.split(".").fold(0) { code, part -> code * 100 + (part.toIntOrNull() ?: 0) }
}

/** The first start of the app, in seconds, as the start saves it. */
object AppStarts {
    @JvmStatic
    fun getFirstStartTimestamp(): Long = Prefs.getInt("SAYKIT_FIRST_START_TIMESTAMP").toLong()

    /**
     * Without this name the getter would be getFirstStartTimestamp on the JVM and would clash with
     * the function above.
     */
    @get:JvmName("firstStartTimestamp")
    val firstStartTimestamp: Long get() = getFirstStartTimestamp()
}

// The crash recorder as the live requests name it.
val CrashReporter.exceptionRecorder: CrashReporter get() = this

/** The values a ping carries, as the repository reads them. */
class LiveUpdatesParams(val sdk: LiveUpdatesSdk)
