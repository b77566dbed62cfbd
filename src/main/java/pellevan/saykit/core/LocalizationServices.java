/*
 * Gives LocalizationManager its settings, dispatchers, file storage, serializer, URLs, HTTP
 * client, analytics, crash reporter, asset checker and Gson source.
 */
package pellevan.saykit.core;

import pellevan.saykit.a.AssetChecker;

/**
 * What LocalizationManager takes from the container.
 */
public interface LocalizationServices {
    LocalizationSettings getSettings();

    CoroutineDispatchers getDispatchers();

    FileStorageImpl getStorage();

    RequestSerializer getRequestSerializer();

    LocalizationUrls getLocalizationUrls();

    HttpClient getHttp();

    AnalyticsTracker getEventTracker();

    CrashReporter getCrashReporter();

    AssetChecker getAssets();

    GsonSource getGsonProvider();
}
