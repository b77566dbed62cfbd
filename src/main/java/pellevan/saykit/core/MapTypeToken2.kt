package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

/**
 * The subclass keeps Map<String, Any?> for Gson, which erasure would otherwise lose.
 */
class MapTypeToken2: TypeToken<Map<String, Any?>>()
