/*
 * Stores each emitted FilterEvent on AppHolder and then calls AppHolder.refresh with its state, so
 * refresh runs after the filter has changed.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class StatusCollector implements FlowCollector {
    public final AppHolder owner;

    public StatusCollector(AppHolder appHolder) {
        this.owner = appHolder;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        // Throws ClassCastException if the flow emits anything other than a FilterEvent.
        FilterEvent filterEvent = (FilterEvent) obj;
        AppHolder appHolder = this.owner;
        appHolder.filter = filterEvent;
        AppHolder.refresh(appHolder.state);
        return Unit.INSTANCE;
    }
}
