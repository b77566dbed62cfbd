/*
 * Lets only true values reach the downstream Boolean collector; the values arrive untyped and are
 * cast on the way in.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector

internal class TrueFilterCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Any?> {

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        // Only true is forwarded and false is dropped. A null or non-Boolean value throws.
        if (value as Boolean) {
            downstream.emit(value)
        }
    }
}
