/*
 * Passes only FilterMatchEvent values to the downstream collector and drops every other
 * FilterEvent during emit.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector

internal class FilteringFlowCollector(private val downstream: FlowCollector<FilterEvent>) : FlowCollector<FilterEvent> {
    override suspend fun emit(value: FilterEvent) {
        if (value is FilterMatchEvent) {
            downstream.emit(value)
        }
    }
}
