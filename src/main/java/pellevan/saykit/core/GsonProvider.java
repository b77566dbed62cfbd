/*
 * Exposes the Gson of the SdkServices passed in, asking that delegate again on every call instead
 * of caching it.
 */
package pellevan.saykit.core;

import com.google.gson.Gson;

public final class GsonProvider implements JsonProvider, GsonSource {
    public final GsonSource delegate;

    public GsonProvider(SdkServices delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Gson getGson() {
        return this.delegate.getGson();
    }
}
