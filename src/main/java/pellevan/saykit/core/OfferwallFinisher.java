/*
 * Closes the offerwall activity when the offerwall event flow emits.
 */
package pellevan.saykit.core;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

import pellevan.saykit.feature.offerwall.OfferwallActivity;

public final class OfferwallFinisher implements FlowCollector {
    public final OfferwallActivity activity;

    public OfferwallFinisher(OfferwallActivity offerwallActivity) {
        this.activity = offerwallActivity;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        // Only NoopHandler events are handled; any other OfferwallEvent throws
        // NoWhenBranchMatchedException, and the activity stays open.
        if (!((OfferwallEvent) obj instanceof NoopHandler)) {
            throw new NoWhenBranchMatchedException();
        }
        this.activity.finish();
        return Unit.INSTANCE;
    }
}
