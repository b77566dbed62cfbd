/*
 * Passes on to the downstream collector only values that are ItemEvent, dropping all others
 * including null, with an unchecked cast to T.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector

internal class ItemFilterCollector<T>(
    private val downstream: FlowCollector<T>,
) : FlowCollector<Any?> where T : ItemEvent {

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        if (value is ItemEvent) {
            downstream.emit(value as T)
        }
    }
}
