package pellevan.saykit.core

import kotlinx.coroutines.flow.first

/**
 * Retrieves the first emitted value from the
 * [SharedFlow] held within a [FlowOwner] instance.
 *
 * @param instance The [FlowOwner] instance that holds the [SharedFlow].
 */
class FirstSharedFlowValue(private val instance: FlowOwner) {
    /**
     * Suspends until the [SharedFlow] of the [instance] emits and returns that value.
     *
     * @return The first emitted object from the flow.
     */
    suspend fun run(): Any? {
        // A replayed value, if any, is returned at once; otherwise this waits for the next
        // emission or cancellation.
        return instance.dependencies.flowState.sharedFlow.first()
    }
}
