/*
 * Begins a billing connection unless one is already active: it reads the owner's state, marks it
 * BillingConnecting, logs, then runs BillingConnectWork on the IO dispatcher and returns Unit.
 */
package pellevan.saykit.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

class BillingConnectLambda(
    private val owner: BillingConnection
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val current = owner.state.value
        // When connected or already connecting, no new connection is started.
        if (current == BillingConnected) return Unit
        if (current == BillingConnecting) return Unit
        // The state is set before switching dispatchers, so later calls that read it return early.
        owner.state.emit(BillingConnecting)
        Log.log(owner.dependencies.logger, "GoogleBillingApi", "connect", "start connection")
        val dispatcher = (owner.dependencies.dispatchers).ioDispatcher.value
        withContext(dispatcher, BillingConnectWork(owner))
        return Unit
    }
}
