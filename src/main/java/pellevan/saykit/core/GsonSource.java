/*
 * Interface through which parts obtain the SDK-wide Gson instance.
 */
package pellevan.saykit.core;

import com.google.gson.Gson;

/**
 * Gives the SDK's Gson.
 */
public interface GsonSource {
    Gson getGson();
}
