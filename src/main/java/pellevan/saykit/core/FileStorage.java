package pellevan.saykit.core;

/**
 * The SDK's folders, as the container gives them.
 */
public interface FileStorage {
}
