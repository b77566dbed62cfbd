/*
 * A suspending function object: every call returns a new flow that emits exactly one value and
 * then completes.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** Maps each update to a flow of itself, or of [fallback] when the update is null. */
class StateFlowMapper(private val fallback: Any?) : suspend (Any?) -> Flow<Any?> {
    override suspend fun invoke(value: Any?): Flow<Any?> = flowOf(value ?: fallback)
}
