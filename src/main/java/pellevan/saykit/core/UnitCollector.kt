/*
 * Every upstream value, null included, becomes exactly one Unit emission, in the same order.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector

/** Turns each value into Unit, so the collector hears only that something came. */
class UnitCollector(private val downstream: FlowCollector<Unit>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = downstream.emit(Unit)
}
