/*
 * Nests the shared flow two levels down, as dependencies.flowState.sharedFlow; all three holders
 * are immutable.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.SharedFlow

/** Owns a shared flow that FirstSharedFlowValue reads the first value of. */
class FlowOwner(val dependencies: Dependencies) {
    class Dependencies(val flowState: FlowState)

    class FlowState(val sharedFlow: SharedFlow<Any?>)
}
