/*
 * Platform facts for callers; only the language string is exposed.
 */
package pellevan.saykit.core;

/**
 * What the SDK knows of the device's platform.
 */
public interface PlatformInfo {
    String getLanguage();
}
