/*
 * Collects foreground changes for the lifecycle tracker: each emitted Boolean is logged and then
 * sent as an sk_app_minimized event.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class ForegroundCollector implements FlowCollector {
    public final LifecycleTracker tracker;

    public ForegroundCollector(LifecycleTracker tracker) {
        this.tracker = tracker;
    }

    public final Unit onForegroundChanged(boolean isForeground) {
        Logger logger = this.tracker.deps.getLogger();
        String message = "[LifecycleTracker][foreground] isForeground=" + isForeground;
        logger.log(message);
        // The minimized value is the inverse of foreground: it is 1 when the app went to the
        // background and 0 when it came back.
        AnalyticsEvents.track(this.tracker.deps.getEventTracker(), "sk_app_minimized", null, null, null, !isForeground ? 1 : 0, 0, 0, null, null, 4062);
        return Unit.INSTANCE;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        // The cast and unboxing throw if the flow emits anything but a non-null Boolean.
        return onForegroundChanged((Boolean) obj);
    }
}
