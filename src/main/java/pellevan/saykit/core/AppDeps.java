/*
 * Declares the app-wide services a component can ask for, from storage and networking to sessions,
 * consent, experiments and analytics, each through its own getter. AppDepsDelegate supplies all of
 * them by forwarding to a ServiceContainer.
 */
package pellevan.saykit.core;

import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;

public interface AppDeps {
    Clock getClock();

    Settings getSettings();

    ConfigProvider getConfigProvider();

    AdCache getAdCache();

    IdProvider getIdProvider();

    SessionManager getSessionManager();

    ConsentStore getConsentStore();

    Network getNetwork();

    AppInfo getAppInfo();

    CurrentDateTime getCurrentDateTime();

    ExperimentState getExperimentState();

    HttpClientProvider getHttpClient();

    FileStore getFiles();

    Analytics getAnalytics();
}
