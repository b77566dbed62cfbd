/*
 * Gson adapter for the popup type interface, which Gson cannot construct on its own. The adapter
 * is needed wherever a config with a popup type is read or written.
 */
package pellevan.saykit.core

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/** The popup an ads group shows before an ad; the config names it by number. */
interface PopupType {
    object Adapter : JsonDeserializer<PopupType>, JsonSerializer<PopupType> {
        // The default popup is the only kind there is, so every number reads as it.
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): PopupType =
            DefaultPopupType()

        /**
         * Whatever the popup, 0 is written, and reading 0 or any other value gives
         * DefaultPopupType back.
         */
        override fun serialize(src: PopupType, typeOfSrc: Type, context: JsonSerializationContext) = JsonPrimitive(0)
    }
}
