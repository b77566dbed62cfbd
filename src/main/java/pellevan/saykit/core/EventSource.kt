/*
 * Hands every collector to one MutableSharedFlow with no replay, so each collector sees only
 * emissions made after it subscribed.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

/** A flow of change events that its owner emits into through [events]. */
class EventSource : Flow<Any?> {
    val events = MutableSharedFlow<Any?>()

    override suspend fun collect(collector: FlowCollector<Any?>) = events.collect(collector)
}
