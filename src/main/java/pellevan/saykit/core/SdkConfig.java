package pellevan.saykit.core;

/**
 * The config a ConfigSource gives.
 */
public interface SdkConfig {
}
