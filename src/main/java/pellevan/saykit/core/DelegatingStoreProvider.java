/*
 * Forwards getStore to the DiComponent it is built with, and keeps an EventBufferImpl created with
 * 0 in a mutable buffer field.
 */
package pellevan.saykit.core;

public final class DelegatingStoreProvider implements EventSink, StoreProvider {
    public EventBuffer buffer;
    public final StoreProvider delegate;

    public DelegatingStoreProvider(DiComponent diComponent) {
        this.delegate = diComponent;
        this.buffer = new EventBufferImpl(0);
    }

    @Override
    public final AnalyticsTracker getStore() {
        return this.delegate.getStore();
    }
}
