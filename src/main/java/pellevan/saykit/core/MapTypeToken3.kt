/*
 * Keeps the full generic type Map<String, Any> so Gson can deserialize into it.
 */
package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

class MapTypeToken3 : TypeToken<Map<String, Any>>()
