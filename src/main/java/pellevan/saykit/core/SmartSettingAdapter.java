/*
 * Reads and writes SmartSetting as the integers 1 and 0 for Gson; SdkGson registers it for that
 * type.
 */
package pellevan.saykit.core;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Raw interfaces, so Gson passes Object and serialize casts it; any other type throws
 * ClassCastException there.
 */
public final class SmartSettingAdapter implements JsonDeserializer, JsonSerializer {
    @Override
    public final Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        // Only the integer 1 maps to ON, so 0, 2 or -1 all give OFF. A non-primitive or
        // non-numeric value throws instead.
        return jsonElement.getAsJsonPrimitive().getAsInt() == 1 ? SmartSetting.ON : SmartSetting.OFF;
    }

    @Override
    public final JsonElement serialize(Object obj, Type type, JsonSerializationContext jsonSerializationContext) {
        // Writes 1 or 0, which is what deserialize reads back.
        if (((SmartSetting) obj).enabled) {
            return new JsonPrimitive(Integer.valueOf(1));
        }
        // DEFAULT is not enabled, so it also lands here and reads back as OFF.
        return new JsonPrimitive(Integer.valueOf(0));
    }
}
