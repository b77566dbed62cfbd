package pellevan.saykit.core

import pellevan.saykit.SayKit

/** The SDK's stored numbers, in the container's preferences. */
object Prefs {
    private val preferences get() = checkNotNull(SayKit.component) { "SayKit is not initialized" }.sharedPreferences

    fun readInt(key: String): Int = preferences.getInt(key, 0)

    fun writeInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()
}
