/*
 * Sits between a Boolean flow and its collector, passing emissions on in order and suspending
 * while downstream handles each one.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector

class FalseFilterCollector(val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // Only false values pass downstream, and true values are dropped.
        if (!value) {
            downstream.emit(value)
        }
    }
}
