package pellevan.saykit.a

import okhttp3.HttpUrl

/**
 * Passes the shared client's source for this URL, timeout and request id to SourceReader.read.
 */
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
