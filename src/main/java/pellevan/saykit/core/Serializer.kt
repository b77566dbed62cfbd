/*
 * Encodes JSON text as bytes without parsing it, so invalid JSON passes through unchanged.
 */
package pellevan.saykit.core

import com.google.gson.Gson

/** Turns an event's JSON text into the bytes that are stored, in UTF-8. */
class Serializer(val gson: Gson) {
    fun toBytes(json: String): ByteArray? = json.toByteArray()
}
