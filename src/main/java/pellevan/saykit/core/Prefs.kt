/*
 * Reads and writes SDK numbers through the SharedPreferences of the initialized component.
 */
package pellevan.saykit.core

import pellevan.saykit.SayKit

/** The SDK's stored numbers, in the container's preferences. */
object Prefs {
    /**
     * Resolved again on every access; it throws IllegalStateException while SayKit.component is
     * null.
     */
    private val preferences get() = checkNotNull(SayKit.component) { "SayKit is not initialized" }.sharedPreferences

    /**
     * A missing key reads as 0.
     */
    fun readInt(key: String): Int = preferences.getInt(key, 0)

    /**
     * apply writes to disk in the background, and a read right after it already sees the value.
     */
    fun writeInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    // The start's names for the same preferences.
    fun getInt(key: String): Int = readInt(key)

    fun putInt(key: String, value: Int) = writeInt(key, value)

    fun putFloat(key: String, value: Float) = preferences.edit().putFloat(key, value).apply()

    /** The stored values by key, as they are now. */
    val cache: Map<String, Any?> get() = preferences.all
}
