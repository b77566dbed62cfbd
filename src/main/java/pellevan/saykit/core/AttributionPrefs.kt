/*
 * Keeps the saved Adjust attribution JSON in shared preferences. It also answers two questions
 * about this install: whether the app was updated, and whether the smart-user check is off.
 */
package pellevan.saykit.core

import android.content.Context
import android.content.SharedPreferences

/** What the attribution keeps between starts, and what it reads about the install. */
class AttributionPrefs(private val context: Context, preferences: SharedPreferences) {
    /** Kept text under one key. */
    class Store(private val preferences: SharedPreferences, private val key: String) {
        val value: String? get() = preferences.getString(key, null)

        /**
         * apply updates the in-memory preferences at once and writes to disk later, so value sees
         * the new text immediately.
         */
        fun save(value: String) = preferences.edit().putString(key, value).apply()
    }

    /** The saved Adjust attribution, as JSON. */
    val store = Store(preferences, "SAYKIT_ATTRIBUTION")

    /** 0 for a fresh install, 1 when the app was updated over an earlier version. */
    val installState: Int
        get() {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // Equal install and update times mean the package has not been updated since it was
            // installed.
            return if (info.firstInstallTime == info.lastUpdateTime) 0 else 1
        }

    /** The config's runtime.disable_smart turns the smart-user check off. */
    fun isSmartUserDisabled(): Boolean = RemoteConfigStore.config.runtime.disable_smart == 1
}
