/*
 * Converts between JSON and objects through the shared SdkGson instance, so callers get either a
 * value or an IllegalArgumentException, never null. Deserialization rejects a null result, which
 * Gson returns for input such as JSON null. Serialization trims the output and rejects it when it
 * is blank.
 */
package pellevan.saykit.core;

import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import pellevan.shared.util.StringKt;

public final class JsonUtils {
    public static final <T> T fromJsonElement(JsonElement jsonElement, Type classOfT) {
        Object obj = SdkGson.gson.getValue().fromJson(jsonElement, classOfT);
        if (obj == null) {
            throw new IllegalArgumentException("Failed to deserialize json");
        }
        return (T) obj;
    }

    public static final <T> T fromJson(String string, Type classOfT) {
        Object obj = SdkGson.gson.getValue().fromJson(string, classOfT);
        if (obj == null) {
            throw new IllegalArgumentException("Failed to deserialize json");
        }
        return (T) obj;
    }

    public static final String toJson(Object obj, Type type) {
        String trimOrNullIfBlank = StringKt.getTrimOrNullIfBlank(SdkGson.gson.getValue().toJson(obj, type));
        if (trimOrNullIfBlank != null) {
            return trimOrNullIfBlank;
        }
        throw new IllegalArgumentException("Failed to serialize object");
    }
}
