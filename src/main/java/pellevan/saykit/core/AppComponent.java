package pellevan.saykit.core;

import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;
import pellevan.shared.platform.CurrentDuration;

/**
 * The return types, not the getter names, say what each yields. For example, getStorage returns
 * SdkSettings and getScheduler returns HttpRouter.
 */
public interface AppComponent {
    CoreService getCoreService();

    SessionInfo getSessionInfo();

    Logger getLogger();

    AnalyticsTracker getEventSink();

    Observer getBilling();

    CrashReporterProvider getRemoteConfig();

    AppInfo getAppInfo();

    CurrentDateTime getCurrentDateTime();

    CurrentDuration getCurrentDuration();

    DispatcherProvider getSettings();

    SdkSettings getStorage();

    NetworkClient getNetwork();

    Session getSession();

    Platform getPlatform();

    ExperimentState getTimers();

    HttpRouter getScheduler();

    JsonProvider getJson();
}
