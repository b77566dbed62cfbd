/*
 * Passes each Boolean a flow emits straight to owner.updateTimer, one call per value.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector

internal class TimerUpdateCollector(private val owner: TimerController): FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        owner.updateTimer(value)
    }
}
