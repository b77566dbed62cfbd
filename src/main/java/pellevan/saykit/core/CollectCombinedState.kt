package pellevan.saykit.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

// Combines the given flow with the session, config and consent states and hands every
// changed value after the first one to the controller's collector.
@Suppress("UNCHECKED_CAST")
suspend fun collectCombinedState(flow: Flow<Any?>, controller: AdController) {
    // combine waits until all four flows have emitted. drop(1) skips that first combined value,
    // and distinctUntilChanged suppresses values equal to the last one passed on.
    val combined = combine(
        flow,
        (controller.services.sessionState() as SessionStateHolder).state,
        (controller.services.configState() as ConfigStateHolder).state,
        (controller.services.consentState() as ConsentStateHolder).state,
        CombineAdState(null) as suspend (Any?, Any?, Any?, Any?) -> Any?,
    ).drop(1).distinctUntilChanged()
    combined.collect(AdStateCollector(controller))
}
