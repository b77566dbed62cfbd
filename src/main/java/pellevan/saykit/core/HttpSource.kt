/*
 * Adapts HttpClient.request to a non-null Source: a null body argument is sent as an empty string,
 * and a null answer body throws NetworkError.
 */
package pellevan.saykit.core

import kotlin.time.Duration
import okhttp3.HttpUrl
import okio.Source
import pellevan.saykit.util.NetworkError

/** POSTs through the SDK's HTTP client and gives the answer's body. */
class HttpSource(private val http: HttpClient) {
    fun post(url: HttpUrl, timeout: Duration, body: String?): Source =
        http.request(url, timeout, body.orEmpty()) ?: throw NetworkError("Empty answer: $url")
}
