/*
 * Adapts a downstream collector of AdInfo so it can collect a flow of AdLoadedEvent, forwarding
 * each event's ad in order.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector

class LoadedAdInfoCollector(
    private val collector: FlowCollector<AdInfo>
) : FlowCollector<AdLoadedEvent> {

    /**
     * Unwraps each loaded event and passes only its ad downstream.
     */
    override suspend fun emit(value: AdLoadedEvent) {
        collector.emit(value.adInfo)
    }

}
