package pellevan.saykit.core;

/**
 * The ads part of the SDK, as the container names it.
 */
public interface AdManager {
}
