/*
 * Holds a Duration that Gson reads and writes as a whole number of seconds through Adapter, which
 * SdkGson registers.
 */
package pellevan.saykit.core

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** How long ads are skipped after an event; the config gives it in whole seconds. */
data class SkipTimer(val value: Duration) {
    companion object {
        @JvmField
        val DEFAULT = SkipTimer(Duration.ZERO)
    }

    object Adapter : JsonDeserializer<SkipTimer>, JsonSerializer<SkipTimer> {
        /**
         * asInt truncates, so 2.7 reads as 2 seconds; a value that is not a number throws.
         */
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext) =
            SkipTimer(json.asInt.seconds)

        /**
         * inWholeSeconds truncates too, so 1.5 s writes as 1 and a round trip loses the fraction.
         */
        override fun serialize(src: SkipTimer, typeOfSrc: Type, context: JsonSerializationContext) =
            JsonPrimitive(src.value.inWholeSeconds)
    }
}
