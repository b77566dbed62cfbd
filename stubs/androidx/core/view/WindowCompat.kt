// Stand-in for androidx.core's WindowCompat (an AAR), over the framework's Window.
package androidx.core.view

import android.view.Window

object WindowCompat {
    /**
     * API 30 only here; androidx uses system UI flags below that.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) =
        window.setDecorFitsSystemWindows(decorFitsSystemWindows)
}
