/*
 * Supplies the app-update popup's collaborators from the container: logging, two analytics
 * entries, the dialog, localized texts, app info, and four ways to reach the store page.
 */
package pellevan.saykit.core;

import pellevan.shared.common.AppInfo;

/**
 * What the app-update popup takes from the container: its log and events, the dialog and its
 * texts, and the openers of the store page.
 */
public interface AppUpdateSource {
    Logger getLogger();

    Analytics getAnalytics();

    AnalyticsTracker getEventSink();

    AppUpdateDialog getAppUpdateDialog();

    LocalizationSource getLocalization();

    AppInfo getAppInfo();

    StoreLinkFactory getStoreLinkFactory();

    StoreOpener getStoreOpener();

    LinkOpener getLinkOpener();

    BrowserOpener getBrowserOpener();
}
