/*
 * Suspends for the given duration, then emits one Unit to the collector; if cancelled during the
 * delay, nothing is emitted.
 */
package pellevan.saykit.core

import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

class DelayedEmitter(
    private val duration: Duration,
) {
    suspend fun emitAfterDelay(collector: FlowCollector<Unit>) {
        delay(duration)
        collector.emit(Unit)
    }
}
