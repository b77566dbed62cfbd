// Stand-in for MAX's SDK settings: keeps what it is given, where tests read it.
package com.applovin.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppLovinSdkSettings {
    /** Extra parameters; a null value removes the key. */
    public final Map<String, String> extraParameters = new ConcurrentHashMap<>();
    public volatile String userIdentifier;
    public volatile boolean creativeDebuggerEnabled;
    public volatile boolean verboseLogging;

    public void setExtraParameter(String key, String value) {
        if (key == null) return;
        if (value == null) extraParameters.remove(key); else extraParameters.put(key, value);
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public void setCreativeDebuggerEnabled(boolean enabled) {
        creativeDebuggerEnabled = enabled;
    }

    public void setVerboseLogging(boolean enabled) {
        verboseLogging = enabled;
    }
}
