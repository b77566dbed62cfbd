package pellevan.saykit.core;

/**
 * A tracker of the size of the game's preferences.
 */
public interface PrefsSizeTracker {
}
