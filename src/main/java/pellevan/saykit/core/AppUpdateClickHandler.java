/*
 * Treats each value a flow emits as a click on the app-update popup, ignoring the value itself. It
 * logs, tracks sk_app_update_popup_click, builds a store link from the package name in AppInfo and
 * tries to open its primary link. If that fails, it hands the fallback link to the browser opener,
 * a suspending call. Every service is reached through the owning AppUpdateManager's dependencies.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.FlowCollector;

public final class AppUpdateClickHandler implements FlowCollector {
    public final AppUpdateManager owner;

    public AppUpdateClickHandler(AppUpdateManager owner) {
        this.owner = owner;
    }

    @Override
    public final Object emit(Object value, Continuation continuation) {
        owner.dependencies.getLogger().log("[AppUpdateManager][onUpdateClick]");
        AnalyticsEvents.track(owner.dependencies.getEventSink(), "sk_app_update_popup_click", null, null, null, 0, 0, 0, null, null, 4094);
        StoreLinkFactory linkFactory = owner.dependencies.getStoreLinkFactory();
        StoreLink updateInfo = linkFactory.create(linkFactory.dependencies.getAppInfo().getPackageName());
        StoreOpener opener = owner.dependencies.getStoreOpener();
        LinkOpener linkOpener = opener.dependencies.getLinkOpener();
        // Falls back to the second link when the first one cannot be opened
        if (((LinkOpenerImpl) linkOpener).open(updateInfo.primary)) {
            return Unit.INSTANCE;
        }
        BrowserOpener browserOpener = opener.dependencies.getBrowserOpener();
        Object result = ((BrowserOpenerImpl) browserOpener).open(updateInfo.fallback, continuation);
        // The COROUTINE_SUSPENDED marker must be returned unchanged so the coroutine machinery
        // resumes this emit later; any other result is replaced by Unit.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
