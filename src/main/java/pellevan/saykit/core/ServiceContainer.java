package pellevan.saykit.core;

import android.content.Context;
import kotlin.Lazy;

/**
 * Context, logger, dispatchers and preferences; getPreferences returns an AdStorage.
 */
public abstract class ServiceContainer implements AppDeps, ScopeProvider, StateProvider, LastDataContext, LoggerHolder {
    // Read as fields by ProviderState (a NetworkHolder) and LastDataStorage (SharedPreferences);
    // the container sets them when it is made.
    public Lazy network;
    public Lazy preferences;

    public abstract Context getContext();

    public abstract Logger getLogger();

    public abstract DispatcherProvider getDispatcherProvider();

    public abstract AdStorage getPreferences();
}
