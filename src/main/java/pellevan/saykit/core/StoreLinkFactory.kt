/*
 * Builds the two store addresses for a package name; the opener class carries only its
 * dependencies and has no body.
 */
package pellevan.saykit.core

/** The game's store page: the Play Store app's link, and the web page as the fallback. */
class StoreLink(@JvmField val primary: String, @JvmField val fallback: String)

class StoreLinkFactory(@JvmField val dependencies: AppUpdateSource) {
    /**
     * The name is inserted unencoded, so com.example.game gives details?id=com.example.game in
     * both addresses.
     */
    fun create(packageName: String) = StoreLink(
        primary = "market://details?id=$packageName",
        fallback = "https://play.google.com/store/apps/details?id=$packageName",
    )
}

/** Opens store links: in the Play Store app, else in the browser. */
class StoreOpener(@JvmField val dependencies: AppUpdateSource)
