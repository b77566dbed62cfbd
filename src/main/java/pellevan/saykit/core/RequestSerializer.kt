/*
 * Writes a string map as JSON text with the injected Gson.
 */
package pellevan.saykit.core

import com.google.gson.Gson

/** Writes request bodies as JSON. */
class RequestSerializer(private val gson: Gson) {
    fun serialize(body: Map<String, String?>): String = gson.toJson(body)
}
