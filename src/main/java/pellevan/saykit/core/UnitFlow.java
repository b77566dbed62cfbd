/*
 * Wraps any Flow so that each collector is first wrapped in a UnitCollector before it reaches the
 * source.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class UnitFlow implements Flow {
    public final Flow source;

    public UnitFlow(Flow flow) {
        this.source = flow;
    }

    @Override
    public final Object collect(FlowCollector flowCollector, Continuation continuation) {
        Object collect = this.source.collect(new UnitCollector(flowCollector), continuation);
        // Returns the suspension marker unchanged so the caller suspends, or Unit once collection
        // ends.
        return collect == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? collect : Unit.INSTANCE;
    }
}
