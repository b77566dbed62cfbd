/*
 * Supplies the current SdkConfig through its single getter.
 */
package pellevan.saykit.core;

public interface ConfigSource {
    SdkConfig getConfig();
}
