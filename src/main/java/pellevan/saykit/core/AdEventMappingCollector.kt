package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector

class AdEventMappingCollector(val downstream: FlowCollector<AdInfo>) : FlowCollector<AdEvent> {

    /**
     * Only the event's adInfo goes downstream, and the rest of the event is dropped.
     */
    override suspend fun emit(value: AdEvent) {
        downstream.emit(value.adInfo)
    }
}
