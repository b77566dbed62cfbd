package pellevan.saykit.core;

import android.content.Context;
import kotlin.Lazy;

/**
 * What the SDK's parts take from the container. Kotlin parts read these getters as properties
 * and delegate to the container with {@code by}.
 */
public interface SdkContext extends ConnectionStatusSource, LocalizationServices, AppComponent2, AdLoaderDependencies,
        MediationDependencies, LoaderDependencies, KeyDependencies, AdTypeSource, RuntimeDeps, AdManagerServices {
    Lazy<Context> getContextLazy();
}
