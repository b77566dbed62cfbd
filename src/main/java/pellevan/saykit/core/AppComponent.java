/*
 * Declares the getters through which one dependency container exposes logging, analytics, storage,
 * time, dispatching, networking, session, experiments, JSON and the Android context, plus the
 * identifier providers and reporters after getAppConfig. Since it extends BillingDependencies, an
 * implementation must satisfy both sets of getters. Several getters share a return type,
 * ValidationIds four times, IapReporter three times and AnalyticsTracker twice, so callers tell
 * those services apart only by the getter they call.
 */
package pellevan.saykit.core;

import android.content.Context;
import com.google.gson.Gson;
import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;
import pellevan.shared.platform.CurrentDuration;

/**
 * The container as the billing parts and the purchase validator read it.
 */
public interface AppComponent extends BillingDependencies {
    CoreService getCoreService();

    SessionInfo getSessionInfo();

    Logger getLogger();

    AnalyticsTracker getEventSink();

    PurchaseStorage getBilling();

    CrashReporterProvider getCrashReporterProvider();

    AppInfo getAppInfo();

    CurrentDateTime getCurrentDateTime();

    CurrentDuration getCurrentDuration();

    DispatcherProvider getDispatcherProvider();

    SdkSettings getSdkSettings();

    NetworkClient getNetworkClient();

    Session getSession();

    Platform getPlatform();

    ExperimentState getExperimentState();

    HttpRouter getHttpRouter();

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
