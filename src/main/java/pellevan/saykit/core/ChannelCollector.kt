/*
 * Forwards every value unchanged to downstream; each emit suspends until downstream has taken the
 * value.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector

/** Passes each value of the wrapped shared flow on to [downstream]. */
class ChannelCollector(private val downstream: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = downstream.emit(value)
}
