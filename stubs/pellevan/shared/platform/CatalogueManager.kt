// Stand-in for the maker's shared library (pellevan.shared): the product catalogue's settings.
package pellevan.shared.platform

import android.content.Context

/** The product catalogue's settings: where it is served from and whether it is on. */
object CatalogueManager {
    @Volatile
    var url: String? = null
        private set

    @Volatile
    var enabled: Boolean = false
        private set

    @Volatile
    var context: Context? = null
        private set

    fun init(context: Context, url: String?, enabled: Boolean) {
        this.context = context.applicationContext ?: context
        this.url = url
        this.enabled = enabled
    }
}
