/*
 * Forwards each loaded-ad event downstream as just its AdInfo, in order.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector

class AdEventMappingCollector(val downstream: FlowCollector<AdInfo>) : FlowCollector<AdLoadedEvent> {

    override suspend fun emit(value: AdLoadedEvent) {
        downstream.emit(value.adInfo)
    }
}
