/*
 * Reads a shipped asset's full text in one call, by delegating to the AssetChecker it was built
 * with.
 */
package pellevan.saykit.core

import pellevan.saykit.a.AssetChecker

/** Reads a file the game ships in its assets, on [locator]'s IO dispatcher. */
class AssetFileReader(val locator: RunningSdk, private val assets: AssetChecker) {
    fun readText(name: String): String = assets.readText(name)
}
