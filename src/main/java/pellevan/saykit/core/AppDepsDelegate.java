/*
 * Fulfils every AppDeps getter by forwarding it to the ServiceContainer held as its delegate, so
 * code typed as AppDepsProvider reaches the container's services without holding the container
 * itself. No getter caches, checks or changes a value. Each call asks the container again, so the
 * caller gets whatever the container returns at that moment.
 */
package pellevan.saykit.core;

import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;

public final class AppDepsDelegate implements AppDepsProvider, AppDeps {
    /**
     * Typed as AppDeps even though the constructor takes a ServiceContainer, so this class sees
     * only the AppDeps side of the container.
     */
    public final AppDeps delegate;

    /**
     * The container must itself implement AppDeps, because it is assigned straight to this field.
     */
    public AppDepsDelegate(ServiceContainer container) {
        this.delegate = container;
    }

    @Override
    public final Clock getClock() {
        // A direct pass-through, like every getter below.
        return this.delegate.getClock();
    }

    @Override
    public final Settings getSettings() {
        return this.delegate.getSettings();
    }

    @Override
    public final ConfigProvider getConfigProvider() {
        return this.delegate.getConfigProvider();
    }

    @Override
    public final AdCache getAdCache() {
        return this.delegate.getAdCache();
    }

    @Override
    public final IdProvider getIdProvider() {
        return this.delegate.getIdProvider();
    }

    @Override
    public final SessionManager getSessionManager() {
        return this.delegate.getSessionManager();
    }

    @Override
    public final ConsentStore getConsentStore() {
        return this.delegate.getConsentStore();
    }

    @Override
    public final Network getNetwork() {
        return this.delegate.getNetwork();
    }

    @Override
    public final AppInfo getAppInfo() {
        return this.delegate.getAppInfo();
    }

    @Override
    public final CurrentDateTime getCurrentDateTime() {
        return this.delegate.getCurrentDateTime();
    }

    @Override
    public final ExperimentState getExperimentState() {
        return this.delegate.getExperimentState();
    }

    @Override
    public final HttpClientProvider getHttpClient() {
        return this.delegate.getHttpClient();
    }

    @Override
    public final FileStore getFiles() {
        return this.delegate.getFiles();
    }

    @Override
    public final Analytics getAnalytics() {
        return this.delegate.getAnalytics();
    }
}
