package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector

/**
 * A filter collector that filters only TypedEvent instances from the incoming flow
 * and forwards them to the downstream flow collector.
 *
 * This class implements [FlowCollector] to receive generic objects ([Any]) from the upstream
 * flow-source. It checks if each incoming object is an instance of [TypedEvent],
 * and if so, emits it to the downstream collector. This enables filtering a stream of
 * various event types to only process specific events.
 *
 * @param collector The downstream [FlowCollector] that will receive only [TypedEvent] objects.
 * @constructor Creates an instance of the filter collector with a downstream collector.
 *
 * @see TypedEvent
 * @see FlowCollector
 *
 */
class EventTypeFilterCollector(
    private val collector: FlowCollector<Any>
) : FlowCollector<Any> {

    /**
     * Emits the given value to the downstream collector only if it is an instance of [TypedEvent].
     *
     * @param value The incoming object to be filtered and potentially emitted.
     */
    override suspend fun emit(value: Any) {
        // Values that are not TypedEvent are discarded here without any error or log.
        if (value is TypedEvent) {
            // The downstream emit finishes before the next upstream value is taken, so a slow
            // consumer slows the source.
            collector.emit(value)
        }
    }
}
