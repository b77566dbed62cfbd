/*
 * Wraps one untyped MutableStateFlow so its holders share it; the final field is fixed at
 * construction.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.flow.MutableStateFlow;

/**
 * Holds the connection state flow that ConnectionMonitor keeps, for readers of the container.
 */
public final class NetworkHolder {
    public final MutableStateFlow stateFlow;

    public NetworkHolder(MutableStateFlow stateFlow) {
        this.stateFlow = stateFlow;
    }
}
