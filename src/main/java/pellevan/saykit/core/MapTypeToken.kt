/*
 * Captures the generic type Map<String, Any> for Gson deserialization.
 */
package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

internal class MapTypeToken : TypeToken<Map<String, Any>>()
