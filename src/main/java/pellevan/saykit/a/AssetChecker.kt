/*
 * Reads files packed in the app's assets through the host's context; readText closes its reader
 * through use, even when reading fails.
 */
package pellevan.saykit.a

import pellevan.saykit.core.ContextProvider

/** Reads the app's bundled assets. */
class AssetChecker(val host: ContextProvider) {
    suspend fun exists(name: String): Boolean = checkAssetExists(this, name)

    fun readText(name: String): String = host.context.assets.open(name).bufferedReader().use { it.readText() }
}
