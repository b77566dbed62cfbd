// Stand-in for the maker's shared library (pellevan.shared): the game's package and version.
package pellevan.shared.common

import android.content.Context
import android.os.Build

/**
 * The game's package name and version, read from its package info.
 */
class AppInfo(private val context: Context) {
    class Version(val code: Int, val name: String)

    val packageName: String get() = context.packageName

    /** The game's id on the server is its package name. */
    val id: String get() = packageName

    val version: Version by lazy {
        val info = context.packageManager.getPackageInfo(packageName, 0)
        val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
        Version(code, info.versionName.orEmpty())
    }
}
