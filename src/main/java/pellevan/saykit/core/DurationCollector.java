/*
 * On each emission it ignores the emitted value, copies the current duration into AppHolder, and
 * replaces AppHolder's state with what AppHolder.update returns for a new DurationTrackingLambda.
 * The duration field is written before update runs.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class DurationCollector implements FlowCollector {
    public final AppHolder owner;

    public DurationCollector(AppHolder appHolder) {
        this.owner = appHolder;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        this.owner.duration = this.owner.deps.getCurrentDuration().getValue_UwyO8pc();
        this.owner.state = AppHolder.update(this.owner, this.owner.state, new DurationTrackingLambda(this.owner, null));
        return Unit.INSTANCE;
    }
}
