/*
 * Declares the services a main component draws on, each through its own getter. They cover
 * recording and analytics, crash reporting, remote config, coroutine dispatchers, serialisation
 * and decoding, file and preference storage, and HTTP routing.
 */
package pellevan.saykit.core;

import pellevan.shared.platform.CurrentDuration;

public interface MainDeps {
    Recorder getRecorder();

    AnalyticsTracker getEventLogger();

    CurrentDuration getCurrentDuration();

    CrashReporterProvider getCrashReporter();

    RemoteConfig getRemoteConfig();

    DispatcherProvider getDispatchers();

    AppContext getAppContext();

    PreferencesStore getPreferencesStore();

    Serializer getSerializer();

    DecoderProvider getDecoder();

    GzipDecoder getGzipDecoder();

    FileStorage getStorage();

    HttpRouter getHttpRouter();

    FileSystemProvider getFileSystem();
}
