/*
 * A Flow that, when collected, collects the upstream PurchaseStateFlow through a
 * ThrottledCollector wrapping the downstream collector and the BillingManager, so each upstream
 * value passes through that wrapper first. It returns the suspension marker unchanged while
 * collection is suspended, and Unit once it finishes.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class ThrottledFlow implements Flow {
    public final PurchaseStateFlow upstream;
    public final BillingManager transform;

    public ThrottledFlow(PurchaseStateFlow upstream, BillingManager transform) {
        this.upstream = upstream;
        this.transform = transform;
    }

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        Object collect = this.upstream.collect(new ThrottledCollector(collector, this.transform), continuation);
        return collect == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? collect : Unit.INSTANCE;
    }
}
