package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

/** Keeps RuntimeSettings for Gson, which erasure would otherwise drop. */
class RuntimeSettingsTypeToken : TypeToken<RuntimeSettings>()
