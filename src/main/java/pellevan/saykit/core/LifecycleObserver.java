/*
 * Watches the start and stop callbacks of the lifecycle it is registered on. Each callback is
 * logged, and AppLifecycleState's foreground flow is set to true on start and false on stop.
 */
package pellevan.saykit.core;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class LifecycleObserver implements DefaultLifecycleObserver {
    public final AppLifecycleState owner;

    public LifecycleObserver(AppLifecycleState appLifecycleState) {
        this.owner = appLifecycleState;
    }

    @Override
    public final void onStart(LifecycleOwner lifecycleOwner) {
        this.owner.delegate.getLogger().log("[ApplicationLifecycle][onStart]");
        // A state flow ignores a value equal to the current one, so collectors see only real
        // changes between foreground and background.
        this.owner.isForeground.setValue(Boolean.TRUE);
    }

    @Override
    public final void onStop(LifecycleOwner lifecycleOwner) {
        this.owner.delegate.getLogger().log("[ApplicationLifecycle][onStop]");
        this.owner.isForeground.setValue(Boolean.FALSE);
    }
}
