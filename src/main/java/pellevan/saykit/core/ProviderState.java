/*
 * Exposes the network holder's state flow and forwards requests for the event logger and network
 * to the ServiceContainer.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.flow.MutableStateFlow;

public final class ProviderState implements StateSource, StateProvider {
    public final StateProvider delegate;

    public final MutableStateFlow stateFlow;

    public ProviderState(ServiceContainer container) {
        this.delegate = container;
        // Takes the flow from the container's network value at construction; that value must be a
        // NetworkHolder or the cast throws.
        this.stateFlow = ((NetworkHolder) container.network.getValue()).stateFlow;
    }

    @Override
    public final AnalyticsTracker getEventLogger() {
        return delegate.getEventLogger();
    }

    @Override
    public final Network getNetwork() {
        return delegate.getNetwork();
    }
}
