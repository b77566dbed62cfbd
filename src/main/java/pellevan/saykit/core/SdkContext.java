/*
 * Names everything the SDK's parts may ask the container for. It extends the narrower dependency
 * interfaces each part is written against and adds shared getters of its own. One container object
 * implementing it can be handed to any part, and each part sees only the slice its own interface
 * declares.
 */
package pellevan.saykit.core;

import android.content.Context;
import kotlin.Lazy;
import kotlinx.coroutines.CoroutineScope;
import pellevan.shared.common.TimeDiffer;

/**
 * What the SDK's parts take from the container. Kotlin parts read these getters as properties
 * and delegate to the container with {@code by}.
 */
public interface SdkContext extends ConnectionStatusSource, LocalizationServices, AnalyticsServices, BlockRunner,
        CoreDependencies, AdLoaderDependencies, MediationDependencies, LoaderDependencies, KeyDependencies, AdTypeSource,
        RuntimeDeps, AdManagerServices, SdkDependencies,
        DeepLinkDependencies, AppUpdateSource, BillingServices {
    /**
     * Wrapped in Lazy, so the Context is fetched only on the first read of value.
     */
    Lazy<Context> getContextLazy();

    // The analytics sender's.
    CoroutineScope getScope();

    RemoteConfig getAdConfig();

    Logger getLoggerProvider();

    ConnectionMonitor getNetworkComponent();

    EventRepository getEventRepository();

    EventSender getEventSender();

    TimeDiffer getTimeDiffer();

    CrashReporter getCrashReporterProvider();

    AnalyticsTracker getAnalyticsTracker();

    // The texts' languages and the deep links' settings, which both name it settings.
    SdkSettingsImpl getSettings();

    // The live updates, as the rewarded loader waits on their broadcasts.
    LiveUpdatesSource liveUpdatesManager();
}
