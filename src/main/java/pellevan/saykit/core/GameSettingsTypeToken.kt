package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

/** Keeps GameSettings for Gson, which erasure would otherwise drop. */
class GameSettingsTypeToken : TypeToken<GameSettings>()
