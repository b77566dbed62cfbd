package pellevan.saykit.core;

import android.content.Context;
import com.google.gson.Gson;
import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;
import pellevan.shared.platform.CurrentDuration;

/**
 * The return types, not the getter names, say what each yields. For example, getStorage returns
 * SdkSettings and getScheduler returns HttpRouter.
 */
public interface AppComponent extends BillingDependencies {
    CoreService getCoreService();

    SessionInfo getSessionInfo();

    Logger getLogger();

    AnalyticsTracker getEventSink();

    PurchaseStorage getBilling();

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

    // What the purchase validator reads.
    DiComponent getAppConfig();

    ValidationIds getIdfaProvider();

    ValidationIds getIdfvProvider();

    ValidationIds getEdidProvider();

    ValidationIds getSayKitInfo();

    HttpClient getHttpClient();

    IapReporter getPurchaseValidationReporter();

    AnalyticsTracker getEventTracker();

    CrashReporter getCrashReporter();

    Gson getGson();

    Context getContext();

    IapReporter getAnalyticsReporter();

    IapReporter getErrorReporter();
}
