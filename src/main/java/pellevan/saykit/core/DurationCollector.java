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
        AppHolder appHolder = this.owner;
        appHolder.duration = appHolder.deps.getCurrentDuration().getValue_UwyO8pc();
        AppHolder appHolder2 = this.owner;
        appHolder2.state = AppHolder.update(appHolder2, appHolder2.state, new DurationTrackingLambda(this.owner, null));
        return Unit.INSTANCE;
    }
}
