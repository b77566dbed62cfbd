/*
 * Adapts the callback to FlowCollector, so collecting a flow with it fills the callback's host.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector

/** Hands each collected state to the callback. */
class StateCollectorAdapter(private val callback: StateCollectorCallback) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = callback.onState(value)
}
