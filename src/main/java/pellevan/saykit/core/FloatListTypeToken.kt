package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

/**
 * Gson type token for a [List] of [Float].
 */
class FloatListTypeToken : TypeToken<List<Float>>()
