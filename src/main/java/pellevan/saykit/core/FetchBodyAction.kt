/*
 * Fetches url through the HTTP router with the default timeout and token, then reads the whole
 * body; the scope argument is unused.
 */
@file:Suppress("EXPOSED_PARAMETER_TYPE", "EXPOSED_PROPERTY_TYPE")

package pellevan.saykit.core

import kotlinx.coroutines.CoroutineScope
import okhttp3.HttpUrl

class FetchBodyAction(val manager: LiveRequestsManager, val url: HttpUrl, val token: String) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val source = manager.deps.httpRouter().fetch(url, FetchDefaults.requestTimeout, token)
        return SourceReader.readAll(source)
    }
}
