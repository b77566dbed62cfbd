package pellevan.saykit.core;

/**
 * Read the return types, not the names: getSettings returns DispatcherProvider and getNetwork
 * returns AdStorage.
 */
public interface ServiceLocator {
    Logger getLogger();

    DispatcherProvider getSettings();

    AdStorage getNetwork();
}
