/*
 * On every emitted Unit, refreshes the holder's first target and then its second through
 * AppHolder.refresh, in that order.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class RefreshCollector implements FlowCollector {
    public final AppHolder target;

    public RefreshCollector(AppHolder appHolder) {
        this.target = appHolder;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        // The cast throws if the flow emits anything but Unit.
        Unit unit = (Unit) obj;
        AppHolder.refresh(this.target.refreshFirst);
        AppHolder.refresh(this.target.refreshSecond);
        return Unit.INSTANCE;
    }
}
