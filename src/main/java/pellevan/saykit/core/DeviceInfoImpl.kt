/*
 * The stored id is read once at construction. A random UUID is made and saved only when none is
 * stored yet.
 */
package pellevan.saykit.core

import android.content.SharedPreferences
import java.util.UUID

/** The SDK's own id of this install: made on the first start and kept. */
class DeviceInfoImpl(preferences: SharedPreferences) : DeviceInfo {
    /**
     * apply() saves asynchronously, but the new id is held in this field at once.
     */
    @JvmField
    val deviceId: String = preferences.getString(KEY, null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY, it).apply() }

    private companion object {
        const val KEY = "SAYKIT_DEVICE_ID"
    }
}
