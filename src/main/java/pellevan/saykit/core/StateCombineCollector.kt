/*
 * Combines the controller's state flow, the activity flow and a view-state channel flow. On each
 * new combination it runs ShowAdFlowCollector, which attaches or hides the ad view. Nothing runs
 * until every flow has emitted once.
 */
package pellevan.saykit.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine

class StateCombineCollector(private val owner: AdViewController) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val stateFlow1 = owner.stateFlow
        val stateFlow2 = owner.sdkContext.activity.activityFlow
        val stream = channelFlow(ViewStateLambda(owner))
        val stateFlow3 = ShowAdFlowCollector(owner)

        // The fourth argument is the combine transform, not a flow; it receives the latest value
        // of each of the three flows.
        val combined = combine(
            stateFlow1,
            stateFlow2,
            stream,
            stateFlow3
        )
        // Collecting with no action only drives the combination until the flows finish.
        combined.collect()
    }
}
