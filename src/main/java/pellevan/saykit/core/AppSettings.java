package pellevan.saykit.core;

/**
 * The app's own settings, as the container gives them.
 */
public interface AppSettings {
}
