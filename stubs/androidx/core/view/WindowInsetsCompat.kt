// Stand-in for androidx.core (an AAR): the window insets over the framework's WindowInsets.
package androidx.core.view

import android.graphics.Insets
import android.view.WindowInsets

class WindowInsetsCompat(private val insets: WindowInsets) {
    object Type {
        @JvmStatic
        fun displayCutout(): Int = WindowInsets.Type.displayCutout()
    }

    /**
     * Gives android.graphics.Insets, where androidx returns androidx.core.graphics.Insets.
     */
    fun getInsets(typeMask: Int): Insets = insets.getInsets(typeMask)

    fun toWindowInsets(): WindowInsets = insets
}

fun interface OnApplyWindowInsetsListener {
    fun onApplyWindowInsets(view: android.view.View, insets: WindowInsetsCompat): WindowInsetsCompat
}

object ViewCompat {
    @JvmStatic
    fun setOnApplyWindowInsetsListener(view: android.view.View, listener: OnApplyWindowInsetsListener?) {
        view.setOnApplyWindowInsetsListener(
            listener?.let { l -> android.view.View.OnApplyWindowInsetsListener { v, insets -> l.onApplyWindowInsets(v, WindowInsetsCompat(insets)).toWindowInsets() } },
        )
    }
}
