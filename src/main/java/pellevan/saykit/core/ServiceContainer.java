package pellevan.saykit.core;

import android.content.Context;

/**
 * Context, logger, repository and preferences; getPreferences returns an AdStorage.
 */
public interface ServiceContainer {
    Context getContext();

    Logger getLogger();

    DispatcherProvider getRepository();

    AdStorage getPreferences();
}
