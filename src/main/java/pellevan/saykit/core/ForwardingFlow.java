/*
 * Wraps a MutableSharedFlow so that collectors receive its values through a FilteringFlowCollector
 * placed around their own collector.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.MutableSharedFlow;

public final class ForwardingFlow implements Flow {
    public final Flow upstream;

    public ForwardingFlow(MutableSharedFlow mutableSharedFlow) {
        this.upstream = mutableSharedFlow;
    }

    @Override
    public final Object collect(FlowCollector flowCollector, Continuation continuation) {
        Object result = this.upstream.collect(new FilteringFlowCollector(flowCollector), continuation);
        // Passes the suspend marker straight back so the coroutine can be resumed later; otherwise
        // collection has finished and Unit is returned.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
