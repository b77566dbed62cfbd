package pellevan.saykit.core

import android.content.SharedPreferences

/** The SDK's preferences file, seen as the container's AdStorage. */
class AdStorageImpl(preferences: SharedPreferences) : AdStorage, SharedPreferences by preferences
