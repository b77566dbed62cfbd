/*
 * Presents a MutableSharedFlow as a plain Flow and wraps each incoming collector in a
 * ChannelCollector before passing it to the source.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.MutableSharedFlow;

public final class ChannelFlow implements Flow {
    public final Flow source;

    public ChannelFlow(MutableSharedFlow mutableSharedFlow) {
        this.source = mutableSharedFlow;
    }

    @Override
    public final Object collect(FlowCollector flowCollector, Continuation continuation) {
        Object collect = this.source.collect(new ChannelCollector(flowCollector), continuation);
        // Passes the suspension marker through so that the caller suspends; any other finish of
        // the source's collect is reported as Unit.
        return collect == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? collect : Unit.INSTANCE;
    }
}
