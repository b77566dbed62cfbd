/*
 * The three statuses are plain classes, so each read creates a new instance with reference
 * equality; tell them apart with is checks, not ==. Adapter must be registered with Gson for
 * AdStatus fields to be read and written as text.
 */
package pellevan.saykit.core

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/** Whether ads show at a place: on, off (throttled by its group's rules) or disabled. */
sealed class AdStatus {
    /** Read and written as "on", "off" or "disabled"; anything else is an error. */
    object Adapter : JsonDeserializer<AdStatus>, JsonSerializer<AdStatus> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): AdStatus =
            when (val name = json.asString) {
                "on" -> AdStatusOn()
                "off" -> AdStatusOff()
                "disabled" -> AdStatusDisabled()
                else -> throw IllegalArgumentException("Unknown ad status ($name)")
            }

        override fun serialize(src: AdStatus, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
            JsonPrimitive(
                when (src) {
                    is AdStatusOn -> "on"
                    is AdStatusOff -> "off"
                    is AdStatusDisabled -> "disabled"
                }
            )
    }
}

class AdStatusOn : AdStatus()

class AdStatusOff : AdStatus()

class AdStatusDisabled : AdStatus()
