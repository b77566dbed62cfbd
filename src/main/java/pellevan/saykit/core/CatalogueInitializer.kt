/*
 * Initializes the shared CatalogueManager with the app context reached through the controller's
 * host, the URL turned into text by asString, and the enabled flag.
 */
package pellevan.saykit.core

import kotlinx.coroutines.CoroutineScope
import okhttp3.HttpUrl
import pellevan.shared.platform.CatalogueManager
import pellevan.shared.util.asString

internal class CatalogueInitializer(
    private val controller: CatalogueController,
    private val url: HttpUrl?,
    private val enabled: Boolean,
) {
    suspend fun initialize(coroutineScope: CoroutineScope) {
        CatalogueManager.init(controller.host.platform.app.getContext(), url.asString, enabled)
    }
}
