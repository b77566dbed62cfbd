/*
 * Holds whether the app is in the foreground as a state flow and forwards scope and logger
 * requests to the ServiceContainer. LifecycleObserver sets the flag to true on start and false on
 * stop.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class AppLifecycleState implements SessionState, ScopeProvider {
    public final ScopeProvider delegate;

    public final MutableStateFlow isForeground;

    public AppLifecycleState(ServiceContainer container) {
        this.delegate = container;
        // Starts as false, so readers treat the app as in the background until the first onStart.
        this.isForeground = StateFlowKt.MutableStateFlow(Boolean.FALSE);
    }

    @Override
    public final CoroutineScope getAppScope() {
        return delegate.getAppScope();
    }

    @Override
    public final Logger getLogger() {
        return delegate.getLogger();
    }
}
