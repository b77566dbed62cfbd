/*
 * Reads the whole response body from url through the shared HTTP client, passing timeout and
 * requestId along.
 */
package pellevan.saykit.a

import okhttp3.HttpUrl
import pellevan.saykit.core.ServiceLocator
import pellevan.saykit.core.SourceReader

suspend fun fetchBody(
    url: HttpUrl,
    timeout: Long,
    requestId: String,
) = SourceReader.read(
    ServiceLocator.httpClient.source(
        url = url,
        timeout = timeout,
        requestId = requestId,
    )
)
