/*
 * Wraps one OkHttpClient whose interceptor rewrites every request's URL through ServerUrl.resolve
 * before it is sent. request, get and source go through execute, which sets a per-call timeout and
 * turns a non-success status into NetworkError. post skips execute, so it sets no call timeout of
 * its own and returns any status. Bodies handed back as sources stay open until the caller closes
 * them.
 */
package pellevan.saykit.core

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.toJavaDuration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSource
import pellevan.saykit.util.NetworkError

/** The SDK's HTTP client; every request goes where [ServerUrl] points it. */
class HttpClient {
    private val client = OkHttpClient.Builder()
        .addInterceptor { chain -> chain.proceed(chain.request().let { it.newBuilder().url(ServerUrl.resolve(it.url)).build() }) }
        .build()

    /** POSTs [json] and gives the answer's body; an answer that is not a success throws NetworkError. */
    fun request(url: okhttp3.HttpUrl, timeout: Duration, json: String): BufferedSource? =
        execute(Request.Builder().url(url).post(json.toRequestBody(JSON)).build(), timeout)?.source()

    /** GETs [url] and gives the answer's text. */
    fun get(url: okhttp3.HttpUrl, timeout: Duration): String? =
        execute(Request.Builder().url(url).get().build(), timeout)?.use { it.string() }

    /** GETs [url] as the request [requestId] (its tag) and gives the answer's body; the caller closes it. */
    fun source(url: okhttp3.HttpUrl, timeout: Long, requestId: String): BufferedSource? =
        execute(Request.Builder().url(url).tag(requestId).get().build(), timeout.milliseconds)?.source()

    /** POSTs [json] and gives the whole answer, whatever its status; the caller closes it. */
    fun post(url: okhttp3.HttpUrl, json: String): Response =
        client.newCall(Request.Builder().url(url).post(json.toRequestBody(JSON)).build()).execute()

    private fun execute(request: Request, timeout: Duration): okhttp3.ResponseBody? {
        // A request that gets no answer throws its own IOException (no host, timeout, ...).
        val response = client.newBuilder().callTimeout(timeout.toJavaDuration()).build().newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            // The message carries the code and the URL as requested, for example "HTTP 404: "
            // followed by the URL before the interceptor's rewrite.
            throw NetworkError("HTTP ${response.code}: ${request.url}")
        }
        return response.body
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
