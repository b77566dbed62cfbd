package pellevan.saykit.core;

/**
 * The offerwall's settings; the container is it.
 */
public interface SettingsProvider {
}
