package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector

/**
 *
 * A filter collector that filters only RevenuePaidEvent instances from the incoming flow
 * and forwards them to the downstream flow collector.
 *
 * This class implements [FlowCollector] to receive generic objects ([Any]) from the upstream
 * flow-source. It checks if each incoming object is an instance of [RevenuePaidEvent],
 * and if so, emits it to the downstream collector. This enables filtering a stream of
 * various event types to only process specific events.
 *
 * @param collector The downstream [FlowCollector] that will receive only [RevenuePaidEvent] objects.
 * @constructor Creates an instance of the filter collector with a downstream collector.
 *
 * @see RevenuePaidEvent
 * @see FlowCollector
 *
 */
class EventFilterCollector(
    private val collector: FlowCollector<Any>
) : FlowCollector<Any> {

    /**
     * Emits the given value to the downstream collector only if it is an instance of [RevenuePaidEvent].
     *
     * @param value The incoming object to be filtered and potentially emitted.
     */
    override suspend fun emit(value: Any) {
        // All other values are dropped, so the downstream collector sees only RevenuePaidEvent
        // values, in arrival order.
        if (value is RevenuePaidEvent) {
            // This suspends until the downstream collector returns, so a slow consumer holds back
            // the upstream flow.
            collector.emit(value)
        }
    }
}
