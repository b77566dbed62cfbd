package pellevan.saykit.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

// Waits for the first matching event from the live updates flow
class FirstEventLambda(
    private val owner: RewardedAdLoader
) : suspend (CoroutineScope) -> Any? {
    /**
     * Suspends until the events flow yields its first matching item. The cast throws if the
     * manager has another type.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val updates = (owner.context.liveUpdatesManager() as LiveUpdatesManager).events
        return BroadcastEventFlow(updates).first()
    }
}
