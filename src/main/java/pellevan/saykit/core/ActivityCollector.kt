/*
 * Null items are dropped silently, and the rest are forwarded in order, suspending as long as
 * downstream does.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector

/** Passes each non-null item of an EventSource on to [downstream]. */
class ActivityCollector(private val downstream: FlowCollector<Any>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value != null) downstream.emit(value)
    }
}
