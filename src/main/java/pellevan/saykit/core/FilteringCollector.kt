package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector

// Passes only AdStateEvent values on to the downstream collector.
class FilteringCollector(
    private val downstream: FlowCollector<Any?>
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        // Values of any other type are dropped without an error.
        if (value is AdStateEvent) {
            downstream.emit(value)
        }
    }
}
