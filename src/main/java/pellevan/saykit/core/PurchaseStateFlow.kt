/*
 * Purchase updates reach collectors through ThrottledCollector, which filters them by the billing
 * manager's in-progress flag.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** A flow of the store's purchase updates. */
interface PurchaseStateFlow : Flow<Any?>

/**
 * Passes on the updates that come while no purchase flow runs; the one that runs answers with its
 * own result.
 */
class ThrottledCollector(private val downstream: FlowCollector<Any?>, private val owner: BillingManager) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Updates that arrive during a purchase are dropped, not buffered.
        if (!owner.purchaseInProgress) downstream.emit(value)
    }
}
