/*
 * Connects a state source to a StateCollectorHost, so the host's state ends up as the last value
 * of the mapped flows.
 */
package pellevan.saykit.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.flatMapConcat

/**
 * Each state update maps to a flow, and these flows are collected strictly in order: the next one
 * starts only after the previous completes.
 */
class StateCollectorLambda(private val host: StateCollectorHost) : suspend (CoroutineScope) -> Unit {

    /**
     * The cast throws if stateSource is not a StateSourceImpl; because of flatMapConcat, a slow
     * inner flow holds back every later update.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    override suspend fun invoke(scope: CoroutineScope) {
        (host.dependencies.stateSource() as StateSourceImpl).updates
            .flatMapConcat(StateFlowMapper(null))
            .collect(StateCollectorAdapter(StateCollectorCallback(host)))
    }
}
