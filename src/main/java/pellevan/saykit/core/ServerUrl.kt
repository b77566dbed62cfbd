/*
 * Redirects the SDK's URLs to a server named by a system property.
 */
package pellevan.saykit.core

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The one server setting: the system property [PROPERTY], a base URL such as
 * http://127.0.0.1:8080, sends every request of the SDK to that server, path and query kept.
 * Without it the hosts stay as the code names them.
 */
object ServerUrl {
    const val PROPERTY = "saykit.server.url"

    fun resolve(url: HttpUrl): HttpUrl {
        // A blank property counts as unset; a value toHttpUrl cannot parse throws
        // IllegalArgumentException.
        val base = System.getProperty(PROPERTY)?.takeIf { it.isNotBlank() }?.toHttpUrl() ?: return url
        // Only scheme, host and port change; the base's own path is dropped, and the request's
        // path and query stay.
        return url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
    }
}
