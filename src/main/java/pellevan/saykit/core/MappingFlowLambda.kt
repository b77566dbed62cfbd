package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the [EventSource] flow and forwards its items to a downstream collector
 * through an [ActivityCollector].
 */
class MappingFlowLambda(
    private val instance: EventSource
) {
    /**
     * Collects from the wrapped source and passes every item to an [ActivityCollector]
     * that wraps the target collector.
     *
     * @param collector The downstream flow collector.
     */
    suspend fun run(collector: FlowCollector<Any>) {
        // Items reach the target only through ActivityCollector; this suspends until the source
        // flow finishes.
        return instance.collect(ActivityCollector(collector))
    }
}
