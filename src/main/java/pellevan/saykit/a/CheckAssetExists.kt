/*
 * Returns true if the asset at path opens, and false on any throwable.
 */
package pellevan.saykit.a

suspend fun checkAssetExists(
    loader: AssetChecker,
    path: String,
): Boolean = try {
    loader.host.context.assets.open(path).use {
        true
    }
} catch (e: Throwable) {
    false
}
